/*
 * Caches the circular picture and the name text of a child row, so an adapter can fill both on
 * each bind.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R

import de.hdodenhof.circleimageview.CircleImageView

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textViewChildName: TextView
    val imageViewChildPic: CircleImageView

    init {
        imageViewChildPic = view.findViewById(R.id.imageViewChildPic)
        textViewChildName = view.findViewById(R.id.textViewChildName)
    }
}
