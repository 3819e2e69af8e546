/*
 * Shows each HandoutData as an item_handout card with its title, banner and favourite star, and
 * reports card taps to the OnHandoutClickListener. Inflation and image loading use the Context
 * passed to the constructor rather than the parent's.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import com.soldarel.connect.model.handouts.HandoutData

class DashboardHandoutListAdapter(
    private val list: List<HandoutData>,
    private val context: Context,
    private val onHandoutClickListener: OnHandoutClickListener
) :
    RecyclerView.Adapter<HandoutViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HandoutViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.item_handout, parent, false)
        return HandoutViewHolder(view)
    }

    override fun onBindViewHolder(holder: HandoutViewHolder, position: Int) {
        val data = list[position]
        holder.textViewHandoutTitle.text = data.name
        // A null or empty banner loads the local placeholder; otherwise the banner URL is
        // center-cropped, with the thumbnail icon as both placeholder and error image.
        if (TextUtils.isEmpty(data.banner)) {
            Glide.with(context).load(R.drawable.image_placeholder).into(holder.imageViewHandout)
        } else {
            Glide.with(context).load(data.banner)
                .apply(
                    RequestOptions().centerCrop().placeholder(R.drawable.icon_photo_thumbnail)
                        .error(R.drawable.icon_photo_thumbnail)
                ).into(holder.imageViewHandout)
        }
        // mark_as_favourite is compared with true, so both false and null show the unselected
        // star; the star is set as the view's background, not its image.
        if (data.mark_as_favourite==true) {
            holder.imageViewFavourite.setBackgroundResource(R.drawable.icon_star_selected)
        } else {
            holder.imageViewFavourite.setBackgroundResource(R.drawable.icon_star_unselected)
        }
        holder.itemView.setOnClickListener {
            onHandoutClickListener.onHandoutClick(list[position])
        }

    }

    override fun getItemCount(): Int {
        return list.size
    }
}
