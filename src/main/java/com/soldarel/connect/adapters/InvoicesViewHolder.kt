/*
 * Holds the date text, record image and progress bar of one invoice row, found once when the
 * holder is created so binding reuses them.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R

class InvoicesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textViewDate: TextView = view.findViewById(R.id.textViewDate)
    val imageViewRecord: ImageView = view.findViewById(R.id.imageViewRecord)
    val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
}
