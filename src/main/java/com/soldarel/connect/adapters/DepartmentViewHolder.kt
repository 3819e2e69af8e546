/*
 * Caches a department row's banner image, progress bar and one text view, finding each by id once
 * when the holder is created rather than on every bind.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class DepartmentViewHolder(view: View) : RecyclerView.ViewHolder(view)  {
    val imageViewDeptBanner: ImageView = view.findViewById(R.id.imageViewDeptBanner)
    val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    val textViewServiceName: TextView = view.findViewById(R.id.textViewServiceName)
}
