/*
 * Binds handouts into home-screen cards that show the name, short description and banner, and
 * passes the tapped HandoutData to the OnHandoutClickListener. Rows are built as
 * DashboardHandoutViewHolder from the item_home_discover layout.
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

class HomeHandoutAdapter(private val list: List<HandoutData>, private val onHandoutClickListener: OnHandoutClickListener): RecyclerView.Adapter<DashboardHandoutViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardHandoutViewHolder {
        return DashboardHandoutViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_discover, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: DashboardHandoutViewHolder, position: Int) {
        val data = list[position]

        holder.textViewTitle.text = data.name
        holder.textViewDescription.text = data.short_description
        // A null or empty banner shows the placeholder drawable directly. Otherwise the banner is
        // center-cropped, with a thumbnail icon shown while it loads or if it fails.
        if(TextUtils.isEmpty(data.banner)) {
            Glide.with(holder.itemView.context).load(R.drawable.image_placeholder).into(holder.imageViewHandout)
        } else {
            Glide.with(holder.itemView.context).load(data.banner).apply(RequestOptions().centerCrop().placeholder(R.drawable.icon_photo_thumbnail).error(R.drawable.icon_photo_thumbnail)).into(holder.imageViewHandout)
        }

        holder.itemView.setOnClickListener {
            // Looks up the item by the position captured when this row was bound.
            onHandoutClickListener.onHandoutClick(list[position])
        }
    }
}
