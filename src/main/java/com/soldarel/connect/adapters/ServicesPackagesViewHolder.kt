/*
 * Holds the picture and name views of a service package row, each found by id once when the holder
 * is created.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class ServicesPackagesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageViewServicePic: ImageView = view.findViewById(R.id.imageViewServicePic)
    val textViewServiceName: TextView = view.findViewById(R.id.textViewServiceName)
}
