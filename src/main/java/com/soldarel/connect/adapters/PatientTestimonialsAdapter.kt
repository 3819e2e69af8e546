/*
 * Shows testimonials in a RecyclerView, one row per entry. Each row shows the entry's name and
 * description in the two text views held by PatientTestimonialsViewHolder.
 */
package com.soldarel.connect.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.soldarel.connect.model.doctor.DoctorTestimonials

class PatientTestimonialsAdapter(
    private val itemList: ArrayList<DoctorTestimonials>
) : RecyclerView.Adapter<PatientTestimonialsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatientTestimonialsViewHolder {
        return PatientTestimonialsViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_patient_testimonials,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: PatientTestimonialsViewHolder, position: Int) {
        // Rows are recycled while scrolling, so both text fields are set on every bind to replace
        // text left by the previous item.
        val itemObj = itemList[position]

        holder.textViewPatientName.text = itemObj.name
        holder.textViewFeedback.text = itemObj.description

    }

    override fun getItemCount(): Int = itemList.size

}
