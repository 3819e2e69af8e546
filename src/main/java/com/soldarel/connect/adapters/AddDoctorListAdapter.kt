/*
 * Lists doctor search results as cards, each with a "Dr"-prefixed name, a specialization and a
 * photo. A tap hands the whole SearchDoctorResponse of that card to the listener.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.searchAndAddDoctor.SearchDoctorResponse
import com.soldarel.connect.util.AppAndroidUtils

class AddDoctorListAdapter : RecyclerView.Adapter<AddDoctorViewHolder> {
    private val doctorsList: List<SearchDoctorResponse>
    val context: Context
    val onListItemClickListener: OnListItemClickListener<SearchDoctorResponse>

    constructor(
        doctorsList: List<SearchDoctorResponse>,
        context: Context,
        onListItemClickListener: OnListItemClickListener<SearchDoctorResponse>
    ) {
        this.doctorsList = doctorsList
        this.context = context
        this.onListItemClickListener = onListItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddDoctorViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_add_doctor_card, parent, false)
        return AddDoctorViewHolder(view)
    }

    override fun onBindViewHolder(holder: AddDoctorViewHolder, position: Int) {
        val selectedDoctor = doctorsList[position]
        holder.textViewDoctorName.text = AppAndroidUtils.getDoctorNameWithDr(selectedDoctor.name)

        // A missing resource or specialization shows an empty string rather than "null".
        holder.textViewDocType.text = selectedDoctor.resource?.specialization ?: ""
        
        // Only a gender of "male", in any letter case, picks the male icon. Every other value
        // picks the female icon.
        val defaultImage = if (selectedDoctor.gender.equals("male", ignoreCase = true)) {
            R.drawable.icon_default_male_doctor
        } else {
            R.drawable.icon_default_female_doctor
        }
        // With no image URL, only the gender-based default is shown. With a URL, the same default
        // appears while loading and if the load fails.
        if (TextUtils.isEmpty(selectedDoctor.profile_image)){
            Glide.with(context).load(defaultImage).into(holder.imageViewDocPic)
        }else{
            Glide.with(context).load(selectedDoctor.profile_image).apply(RequestOptions().placeholder(defaultImage).error(defaultImage)).into(holder.imageViewDocPic)
        }
        // The doctor object itself is passed, not its position, so the listener needs no access to
        // doctorsList.
        holder.itemView.setOnClickListener(View.OnClickListener {
            onListItemClickListener.onListItemClick(
                selectedDoctor
            )
        })
    }

    override fun getItemCount(): Int {
        return doctorsList.size
    }
}
