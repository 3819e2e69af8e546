/*
 * Caches the title text, achieved-date text and achieved switch of one item_milestone row, so
 * MilestoneItemListAdapter can fill them on each bind without repeated lookups.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class MilestoneViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textViewMilestoneTitle: TextView = view.findViewById(R.id.textViewMilestoneTitle)
    val textViewMilestoneDate: TextView = view.findViewById(R.id.textViewMilestoneDate)
    val switchMilestone: Switch = view.findViewById(R.id.switchMilestone)
}
