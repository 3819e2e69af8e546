/*
 * Holds the region TextView of a search row, found by id once when the holder is created.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textViewRegion: TextView = view.findViewById(R.id.textViewRegion)
}
