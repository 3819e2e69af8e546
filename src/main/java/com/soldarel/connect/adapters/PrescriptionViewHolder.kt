/*
 * Holds the thumbnail, loading spinner and date text of a medical-history row. They are resolved
 * once per holder so PrescriptionListAdapter can rebind them without lookups.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class PrescriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val imageViewRecord: ImageView = view.findViewById(R.id.imageViewRecord)
    val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    val textViewDate: TextView = view.findViewById(R.id.textViewDate)

}
