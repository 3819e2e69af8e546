/*
 * Binds a list of OtherDoctor entries to rows inflated from item_doctor_clinic, which
 * ClinicViewHolder holds. Each row shows a photo loaded through Glide with a gender-based
 * placeholder, the doctor's name, and a border colour for same-day availability. Tapping the photo
 * passes the row index to the OnListItemClickListener.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.appointment.OtherDoctor

class ClinicDoctorsListAdapter(
    private val doctorsList: List<OtherDoctor>,
    val context : Context,
    val onListItemClickListener: OnListItemClickListener<Int>): RecyclerView.Adapter<ClinicViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClinicViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_doctor_clinic, parent, false)
        return ClinicViewHolder(view)
    }

    override fun onBindViewHolder(holder: ClinicViewHolder, position: Int) {
        val data = doctorsList[position]

        // The male placeholder is used only when gender equals "male" with case ignored. "Male"
        // and "MALE" also match, and any other value gets the female icon.
        val imagePlaceholderId: Int = if (data.gender.equals("male", ignoreCase = true)) {
            R.drawable.icon_default_male_doctor
        } else {
            R.drawable.icon_default_female_doctor
        }

        // A null or empty URL loads the placeholder directly. Otherwise the placeholder shows
        // while loading and again if the load fails.
        if (TextUtils.isEmpty(data.profile_image)) {
            Glide.with(context).load(imagePlaceholderId).into(holder.imageViewDoctorPic)
        } else {
            Glide.with(context).load(data.profile_image)
                .apply(
                    RequestOptions().placeholder(imagePlaceholderId).error(imagePlaceholderId)
                )
                .into(holder.imageViewDoctorPic)
        }

        holder.textViewDoctorName.text = data.name

        // Only an explicit "not available" shows the red border
        if(data.is_available_for_day != false) {
            holder.imageViewDoctorPic.borderColor = ContextCompat.getColor(context, R.color.true_green)
        } else {
            holder.imageViewDoctorPic.borderColor = ContextCompat.getColor(context, R.color.red_text)
        }

        // Only taps on the photo are reported, not taps on the rest of the row. The listener
        // receives the position captured when this row was bound.
        holder.imageViewDoctorPic.setOnClickListener {
            onListItemClickListener.onListItemClick(position)
        }

    }

    override fun getItemCount(): Int {
        return doctorsList.size
    }
}
