/*
 * Holds the views of one service row, looked up once when the holder is built, so that
 * DepartmentServicesListAdapter can set the picture, spinner, name and description on each bind.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class DepartmentServicesViewHolder(view: View) : RecyclerView.ViewHolder(view)  {
    val imageViewServicePic: ImageView = view.findViewById(R.id.imageViewServicePic)
    val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    val textViewServiceName: TextView = view.findViewById(R.id.textViewServiceName)
    val textViewServiceDescription: TextView = view.findViewById(R.id.textViewServiceDescription)
}
