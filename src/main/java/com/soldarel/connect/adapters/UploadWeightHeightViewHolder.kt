/*
 * Caches the five views of one measurement card, including the delete button, the value, the date,
 * the recorder label and the clickable card, for UploadGraphHeightWeightAdapter to fill on each
 * bind.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R

class UploadWeightHeightViewHolder constructor(view: View) :
    RecyclerView.ViewHolder(view) {
    val buttonDelete: ImageButton
    val textViewUnit: TextView
    val textViewRecordDate: TextView
    val textViewRecordBy: TextView
    /**
     * Bound to the view with id cardLayout. The adapter toggles its clickability and attaches the
     * edit tap to it.
     */
    val layoutRow: CardView

    init {
        buttonDelete = view.findViewById(R.id.buttonDelete)
        textViewUnit = view.findViewById(R.id.textViewUnit)
        textViewRecordDate = view.findViewById(R.id.textViewRecordDate)
        textViewRecordBy = view.findViewById(R.id.textViewRecordBy)
        layoutRow = view.findViewById(R.id.cardLayout)
    }
}
