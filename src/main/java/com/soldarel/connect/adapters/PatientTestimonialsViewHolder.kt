/*
 * Holds the two text views of a testimonial row, found once when the holder is built, so binding
 * needs no further findViewById calls.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class PatientTestimonialsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val textViewPatientName: TextView = view.findViewById(R.id.textViewPatientName)
    val textViewFeedback: TextView = view.findViewById(R.id.textViewFeedback)

}
