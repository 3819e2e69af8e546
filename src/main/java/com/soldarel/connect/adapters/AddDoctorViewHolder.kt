/*
 * Holds the name, specialization and picture views of one doctor card. Each lookup uses !!, so
 * construction fails if the layout lacks any of these ids.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class AddDoctorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textViewDoctorName: TextView = view.findViewById<TextView>(R.id.textViewDoctorName)!!
    val textViewDocType: TextView = view.findViewById<TextView>(R.id.textViewDocType)!!
    val imageViewDocPic: ImageView = view.findViewById<ImageView>(R.id.imageViewDocPic)!!
}
