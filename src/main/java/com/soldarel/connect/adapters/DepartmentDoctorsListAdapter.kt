/*
 * Shows each ClinicDoctor as a row of row_department_doctor and fills a DoctorDepartmentViewHolder
 * with the doctor's photo, a fixed icon and a name formatted by
 * AppAndroidUtils.getDoctorNameWithDr. Tapping a row hands that doctor to the
 * OnListItemClickListener it was given.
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
import com.soldarel.connect.model.dashboard.ClinicDoctor
import com.soldarel.connect.util.AppAndroidUtils

class DepartmentDoctorsListAdapter(private val doctorsList: List<ClinicDoctor>, val onListItemClickListener: OnListItemClickListener<ClinicDoctor>) :
    RecyclerView.Adapter<DoctorDepartmentViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoctorDepartmentViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_department_doctor, parent, false)

        return DoctorDepartmentViewHolder(view)
    }

    override fun onBindViewHolder(holder: DoctorDepartmentViewHolder, position: Int) {
        val selectedDoctor = doctorsList[position]

        // The match ignores case, so "Male" or "MALE" picks the male icon, and any other value
        // picks the female icon.
        val genderDrawable: Int = if(selectedDoctor.gender.equals("male",true)) {
            R.drawable.icon_default_male_doctor
        }else {
            R.drawable.icon_default_female_doctor
        }

        // With no profile image URL, only the gender icon is loaded. Otherwise that icon is the
        // placeholder while the URL loads and the error image if the load fails.
        if(TextUtils.isEmpty(selectedDoctor.profile_image)){
            Glide.with(holder.itemView.context).load(genderDrawable).into(holder.imageViewDoctorPic)
        }else{
            Glide.with(holder.itemView.context).load(selectedDoctor.profile_image).apply(RequestOptions().placeholder(genderDrawable).error(genderDrawable)).into(holder.imageViewDoctorPic)
        }

        Glide.with(holder.itemView.context).load(R.drawable.icon_like_selected).into(holder.imageViewDoctorSpeciality)
        holder.textViewDoctorName.text = AppAndroidUtils.getDoctorNameWithDr(selectedDoctor.name)

        // Each bind replaces the listener, so a recycled row reports the doctor it was last bound
        // to.
        holder.itemView.setOnClickListener {
            onListItemClickListener.onListItemClick(selectedDoctor)
        }

    }

    override fun getItemCount(): Int {
        return doctorsList.size
    }
}
