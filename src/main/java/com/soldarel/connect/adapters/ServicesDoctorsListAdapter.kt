/*
 * Lists the doctors for a service, each with a photo, a name prefixed through AppAndroidUtils, a
 * title line and a fee. Each bind reads the ServicesDoctors item at its position. Tapping a row
 * passes that whole item to OnListItemClickListener.
 */
package com.soldarel.connect.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.clinic.ServicesDoctors
import com.soldarel.connect.util.AppAndroidUtils

class ServicesDoctorsListAdapter(
    private val doctorsList: MutableList<ServicesDoctors>,
    val onListItemClickListener: OnListItemClickListener<ServicesDoctors>
) :
    RecyclerView.Adapter<DoctorServicesViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoctorServicesViewHolder {
        return DoctorServicesViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.row_services_doctors, parent, false)
        )
    }

    override fun onBindViewHolder(holder: DoctorServicesViewHolder, position: Int) {
        val selectedDoctor = doctorsList[position]

        // Only a case-insensitive "male" picks the male icon. Any other gender, or a null one,
        // picks the female icon.
        val placeholder: Int = if (selectedDoctor.doctor_details?.gender.equals("male", ignoreCase = true))
            R.drawable.icon_default_male_doctor
        else
            R.drawable.icon_default_female_doctor

        // With no image URL, the gender icon is loaded directly. With a URL, the same icon shows
        // while the image loads and if it fails.
        if (TextUtils.isEmpty(selectedDoctor.doctor_details?.profile_image))
            Glide.with(holder.itemView.context)
                .load(placeholder)
                .into(holder.imageViewDocPic)
        else
            Glide.with(holder.itemView.context)
                .load(selectedDoctor.doctor_details?.profile_image)
                .apply(RequestOptions().placeholder(placeholder).error(placeholder))
                .into(holder.imageViewDocPic)

        holder.textViewDoctorName.text =
            AppAndroidUtils.getDoctorNameWithDr(selectedDoctor.doctor_details?.name)

        // Some doctors show a fixed title instead of their specialization
        if (selectedDoctor.doctor_details?.name == "Anna Berg") {
            holder.textViewDocType.text = "Wellness & Lifestyle Consultant"
        } else if (selectedDoctor.doctor_details?.name?.trim() == "Mira K Joshi") {
            holder.textViewDocType.text = "Infertility Specialist"
        } else if (selectedDoctor.doctor_details?.name == "Lena Rao") {
            holder.textViewDocType.text = "OBG Physiotherapist"
        } else {
            holder.textViewDocType.text =
                selectedDoctor.doctor_details?.resource?.specialization
        }

        val docFee = selectedDoctor.fee

        // The fee is shown as the hint_rupee text, a space, then the raw value, e.g. "500". A null
        // or empty fee shows no fee.
        if (!docFee.isNullOrEmpty()) {
            holder.textViewDoctorFee.text =
                holder.itemView.context.getString(R.string.hint_rupee) + " " + selectedDoctor.fee

        } else {
            // Cleared explicitly so that a recycled row does not keep the previous doctor's fee.
            holder.textViewDoctorFee.text = ""
        }

        // The click reports the item captured at bind time.
        holder.itemView.setOnClickListener {
            onListItemClickListener.onListItemClick(selectedDoctor)
        }
    }

    override fun getItemCount(): Int = doctorsList.size
}
