/*
 * Holds the location and name text views of one row_multi_clinic_location row, looked up once when
 * the holder is created.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class MultiClinicViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textViewLocation: TextView = view.findViewById<TextView>(R.id.textViewLocation)
    val textViewName: TextView = view.findViewById<TextView>(R.id.textViewName)
}
