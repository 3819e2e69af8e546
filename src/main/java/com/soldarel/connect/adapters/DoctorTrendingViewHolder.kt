/*
 * Holds the image and name views of one trending row, looked up once when the holder is built so
 * each bind reuses them.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R

class DoctorTrendingViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val imageViewPic: ImageView = v.findViewById(R.id.imageViewPic)
    val textViewName: TextView = v.findViewById(R.id.textViewName)
}
