/*
 * Caches a doctor service row's picture, doctor type, fee and name views, each found by id once
 * when the holder is created so the row can be refilled on rebind.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class DoctorServicesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageViewDocPic: ImageView = view.findViewById(R.id.imageViewDocPic)
    val textViewDocType: TextView = view.findViewById(R.id.textViewDocType)
    val textViewDoctorFee: TextView = view.findViewById(R.id.textViewDoctorFee)
    val textViewDoctorName: TextView = view.findViewById(R.id.textViewDoctorName)

}
