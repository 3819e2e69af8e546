/*
 * Caches the header text view of a vaccine section row, so VaccineListAdapter can set the header
 * name on bind.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R

class VaccineHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textViewHeader: TextView

    init {
        textViewHeader = view.findViewById(R.id.textViewHeader)
    }
}
