/*
 * Holds a row view and looks up its next-available-slot button once, so binding code can reach it
 * without repeated view searches.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R

class TimeSlotViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
    val buttonAvailableNextSlot: Button = view.findViewById(R.id.buttonAvailableNextSlot)

}
