/*
 * Caches the title, due-date text, card and booking control of one vaccine row. VaccineListAdapter
 * sets text, visibility, colour and click handlers on these views each bind.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R

class VaccineItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textViewVaccineTitle: TextView
    val textViewVaccineDueDate: TextView
    val cardLayout: CardView
    /**
     * Declared as a TextView even though it acts as a button, so it needs only a TextView in the
     * layout.
     */
    val buttonBookAnAppointment: TextView

    init {
        textViewVaccineTitle = view.findViewById(R.id.textViewVaccineTitle)
        textViewVaccineDueDate = view.findViewById(R.id.textViewVaccineDueDate)
        cardLayout = view.findViewById(R.id.cardLayout)
        buttonBookAnAppointment = view.findViewById(R.id.buttonBookAnAppointment)
    }
}
