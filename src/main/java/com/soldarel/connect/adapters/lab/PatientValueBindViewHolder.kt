/*
 * Holds the three text views of a lab trend value row, found once per inflated row: who updated
 * the entry, its date, and its value with unit.
 */
package com.soldarel.connect.adapters.lab

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class PatientValueBindViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textViewDoctorName: TextView = view.findViewById(R.id.textViewDoctorName)
    val textViewDate: TextView = view.findViewById(R.id.textViewDate)
    val textViewValue: TextView = view.findViewById(R.id.textViewValue)
}
