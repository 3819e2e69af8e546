/*
 * Shows each HandoutData as a row_discover row with its name, short description and banner image,
 * and reports row taps to the OnHandoutClickListener given at construction.
 */
package com.soldarel.connect.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import com.soldarel.connect.model.handouts.HandoutData

class DashboardHandoutAdapter(private val list: List<HandoutData>,private val onHandoutClickListener: OnHandoutClickListener) :
    RecyclerView.Adapter<HomeHandoutViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeHandoutViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.row_discover, parent, false)
        return HomeHandoutViewHolder(view)
    }

    override fun onBindViewHolder(holder: HomeHandoutViewHolder, position: Int) {
        val data = list[position]
        holder.textViewTitle.text = data.name
        holder.textViewDescription.text = data.short_description
        // TextUtils.isEmpty treats a null banner like an empty one, so both show the local
        // placeholder without cropping; a real banner URL is center-cropped, with the thumbnail
        // icon shown while loading and kept on failure.
        if (TextUtils.isEmpty(data.banner)) {
            Glide.with(holder.itemView.context).load(R.drawable.image_placeholder)
                .into(holder.imageViewHandout)
        } else {
            Glide.with(holder.itemView.context).load(data.banner)
                .apply(
                    RequestOptions().centerCrop().placeholder(R.drawable.icon_photo_thumbnail)
                        .error(R.drawable.icon_photo_thumbnail)
                ).into(holder.imageViewHandout)
        }
        // The position is fixed when the row is bound, so the tap reports list[position] as it was
        // at that bind.
        holder.itemView.setOnClickListener{
            onHandoutClickListener.onHandoutClick(list[position])
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
