/*
 * Shows clinic pictures in rows from row_clinic_images, loading each image URL with Glide. A tap
 * on a row passes the whole DoctorPictures item to the listener.
 */
package com.soldarel.connect.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.doctor.DoctorPictures

class ClinicImagesAdapter(
    private val itemList: ArrayList<DoctorPictures>,
    private val listener: OnListItemClickListener<DoctorPictures>
) : RecyclerView.Adapter<ClinicImagesViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClinicImagesViewHolder {
        return ClinicImagesViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_clinic_images, parent, false)
        )
    }

    override fun onBindViewHolder(
        holder: ClinicImagesViewHolder,
        position: Int
    ) {
        val data = itemList[position]

        // A null image URL is replaced with an empty string before it reaches Glide.
        Glide.with(holder.itemView.context).load(data.image ?: "")
            .into(holder.imageViewTrendingPic)

        // Writes the row index into the item itself. The listener receives only the DoctorPictures
        // object, and this lets it find where that item sits in the list.
        data.position = position

        holder.itemView.setOnClickListener {
            listener.onListItemClick(data)
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
