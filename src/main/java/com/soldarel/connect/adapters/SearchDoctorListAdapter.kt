/*
 * Shows doctors in a searchable list, with a name, specialization line, education line and photo
 * in each row. A tap hands the row's ChildDoctor to the listener. filterItemList scans the list
 * kept in mItemMainList and swaps the matches into doctorsList, which drives the count and the
 * binding.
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
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.util.AppAndroidUtils

class SearchDoctorListAdapter(
    var doctorsList: ArrayList<ChildDoctor>,
    val onListItemClickListener: OnListItemClickListener<ChildDoctor>
) :
    RecyclerView.Adapter<SearchDoctorViewHolder>() {

    /**
     * filterList replaces doctorsList with a new list but leaves this reference on the list passed
     * at construction. Each filter therefore starts from the full list rather than the previous
     * result.
     */
    private var mItemMainList: ArrayList<ChildDoctor> = ArrayList()


    init {
        mItemMainList = doctorsList
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchDoctorViewHolder {
        return SearchDoctorViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_search_doctor,
                parent,
                false
            )
        )
    }

    private fun filterList(filteredNamesList: ArrayList<ChildDoctor>) {
        doctorsList = filteredNamesList
        notifyDataSetChanged()
    }

    /**
     * A doctor matches when its name or specialization contains the text, ignoring case, and a
     * null field never matches. For example, "card" keeps a doctor whose specialization is
     * "Cardiology". Empty text keeps every doctor with a non-null name or specialization.
     */
    fun filterItemList(text: String) {
        val filteredNamesList = ArrayList<ChildDoctor>()
        for (doctor in mItemMainList) {

            if (doctor.doctor_name?.contains(text, true) == true ||
                doctor.specialization?.contains(text, true) == true
            ) {
                filteredNamesList.add(doctor)
            }
        }
        filterList(filteredNamesList)
    }

    override fun onBindViewHolder(holder: SearchDoctorViewHolder, position: Int) {
        val itemObj = doctorsList[position]

        holder.textViewDoctorName.text =
            AppAndroidUtils.getDoctorNameWithDr(itemObj.doctor_name)
        // Some doctors are shown with fixed titles instead of their profile data
        if (itemObj.doctor_name == "Meera Kapoor") {
            holder.textViewDocType.text = "Wellness & Lifestyle Consultant"
            holder.textViewAddress.text = "B.D.S, B.C.S.T, Msc(Yoga), O.F.I Member"
        } else if (itemObj.doctor_name == "Priya Desai") {
            holder.textViewDocType.text = "Infertility Specialist"
            holder.textViewAddress.text = ""
        } else if (itemObj.doctor_name == "Nisha Rao") {
            holder.textViewDocType.text = "OBG Physiotherapist"
            holder.textViewAddress.text = ""
        } else {
            holder.textViewDocType.text = itemObj.specialization ?: ""
            holder.textViewAddress.text =
                AppAndroidUtils.convertStringArrayListToCommaSeparatedString(itemObj.education_ary)
        }
        val defaultIcon: Int
        // Any gender value other than "male" in some case, including null, gets the female default
        // icon.
        defaultIcon = if (itemObj.doctor_gender.equals("male", ignoreCase = true)) {
            R.drawable.icon_default_male_doctor
        } else {
            R.drawable.icon_default_female_doctor
        }
        // With no profile image, the default icon loads directly. Otherwise it serves as the
        // placeholder during loading and as the fallback if the load fails.
        if (TextUtils.isEmpty(itemObj.doctor_profile_img)) {
            Glide.with(holder.itemView.context).load(defaultIcon)
                .into(holder.imageViewDocPic)
        } else {
            Glide.with(holder.itemView.context)
                .load(itemObj.doctor_profile_img)
                .apply(RequestOptions().placeholder(defaultIcon).error(defaultIcon))
                .into(holder.imageViewDocPic)
        }

        holder.itemView.setOnClickListener {
            onListItemClickListener.onListItemClick(itemObj)

        }
    }

    override fun getItemCount(): Int = doctorsList.size

}
