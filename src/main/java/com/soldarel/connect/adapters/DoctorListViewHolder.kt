/*
 * Holds the views of one doctor row: a label, the doctor's name, type and degree texts, and a
 * picture. Each view is found by id once, when the holder is created.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class DoctorListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textViewLabel : TextView = view.findViewById(R.id.textViewLabel)
    val textViewDoctorName : TextView = view.findViewById(R.id.textViewDoctorName)
    val textViewDocType : TextView = view.findViewById(R.id.textViewDocType)
    val textViewDocDegree : TextView = view.findViewById(R.id.textViewDocDegree)
    val imageViewDocPic : ImageView = view.findViewById(R.id.imageViewDocPic)
}
