/*
 * Turns a list of ChildDoctor entries into doctor cards inflated from item_dashboard_doctor, one
 * card per entry. onCreateViewHolder wraps a fresh card in a DoctorListViewHolder.
 * onBindViewHolder fills the label, name, type, degree and picture from the entry at the given
 * position. It then routes taps to the OnDoctorCardClickListener given at construction. The
 * file-level buildFlavor constant decides which layout variations binding applies.
 */
package com.soldarel.connect.adapters

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.util.AppAndroidUtils

// Build flavour this app was made for
private const val buildFlavor = "clinicFlavorA"

class DashboardDoctorListAdapter(
    private val doctorsList: List<ChildDoctor>,
    private val mListener: OnDoctorCardClickListener
) : RecyclerView.Adapter<DoctorListViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoctorListViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.item_dashboard_doctor, parent, false)
        return DoctorListViewHolder(view)
    }

    override fun onBindViewHolder(holder: DoctorListViewHolder, position: Int) {
        val selectedDoctor = doctorsList[position]
        // The add-doctor card is shown only when the name is null or empty and buildFlavor equals
        // "baseFlavor"; otherwise the entry is shown as a bookable doctor, even with a blank name.
        if ((selectedDoctor.doctor_name.isNullOrEmpty() && buildFlavor == "baseFlavor")) {
            holder.textViewDoctorName.text = "Add your next doctor"
            holder.textViewDoctorName.textSize = 18f
            holder.imageViewDocPic.setPadding(50, 50, 50, 50)
            holder.imageViewDocPic.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.itemView.context,
                    R.drawable.icon_add_full
                )
            )
            holder.textViewLabel.text = ""
        } else {
            holder.textViewLabel.text = "Book an appointment with"
            if(buildFlavor == "clinicFlavorB"){
                holder.textViewDoctorName.setTextSize(TypedValue.COMPLEX_UNIT_SP,17f)
            }
            holder.textViewDoctorName.text =
                AppAndroidUtils.getDoctorNameWithDr(selectedDoctor.doctor_name)
            // Four exact doctor names get fixed type and degree text; the match is case-sensitive,
            // so any other spelling falls through to the data-driven branch.
            if (selectedDoctor.doctor_name == "Alex Example") {
                holder.textViewDocType.text = "Wellness & Lifestyle Consultant"
                holder.textViewDocDegree.text = "B.D.S, B.C.S.T, Msc(Yoga), O.F.I Member"
            } else if (selectedDoctor.doctor_name == "Sam Example") {
                holder.textViewDocType.text = "Paediatrician"
                holder.textViewDocDegree.text = "MBBS, DCH, FIAMS"
            } else if (selectedDoctor.doctor_name == "Robin Example") {
                holder.textViewDocType.text = "Infertility Specialist"
                holder.textViewDocDegree.text = "MBBS, DGO, FAGE"
            }else if (selectedDoctor.doctor_name == "Casey Example") {
                holder.textViewDocType.text = "OBG Physiotherapist"
                holder.textViewDocDegree.text = "BPT, MPT (OBG), MIAP"
            } else {
                // A null specialization shows as an empty string, and education_ary is joined into
                // one comma-separated degree line.
                holder.textViewDocType.text = selectedDoctor.specialization ?: ""
                holder.textViewDocDegree.text = AppAndroidUtils.convertStringArrayListToCommaSeparatedString(
                    selectedDoctor.education_ary
                )
            }
            // Only a gender of "male", in any letter case, picks the male icon; null or any other
            // value picks the female one.
            var drawable = if (selectedDoctor.doctor_gender.equals("male", true)) {
                R.drawable.icon_default_male_doctor
            } else {
                R.drawable.icon_default_female_doctor
            }
            // With no profile image URL the default icon is loaded directly; otherwise the same
            // icon shows while the URL loads and stays if loading fails.
            if (selectedDoctor.doctor_profile_img.isNullOrEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(drawable)
                    .into(holder.imageViewDocPic)
            } else {
                Glide.with(holder.itemView.context)
                    .load(selectedDoctor.doctor_profile_img)
                    .apply(RequestOptions().placeholder(drawable).error(drawable))
                    .into(holder.imageViewDocPic)
            }
        }
        // The listener is set again on each bind, replacing the one left on a recycled view, and
        // hands over the entry captured at bind time.
        holder.itemView.setOnClickListener {
            mListener.onItemClickListener(selectedDoctor)
        }
    }

    override fun getItemCount(): Int {
        return doctorsList.size
    }

}
