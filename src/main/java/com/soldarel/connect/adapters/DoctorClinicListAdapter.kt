/*
 * Lists GetClinicListResponse items as row_clinics_list rows that show each clinic's logo and
 * name. When a clinic has no logo, the image falls back to a bundled drawable chosen by build
 * flavor. A row tap reports both the clinic and its position to the OnItemClickListener.
 */
package com.soldarel.connect.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.model.appointment.GetClinicListResponse
import java.util.ArrayList

class DoctorClinicListAdapter(private val itemList: ArrayList<GetClinicListResponse>, private val mListener: OnItemClickListener) :
    RecyclerView.Adapter<DoctorClinicListViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoctorClinicListViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_clinics_list, parent, false)

        return DoctorClinicListViewHolder(view)
    }

    override fun onBindViewHolder(holder: DoctorClinicListViewHolder, position: Int) {
        val model = itemList[position]

        // TextUtils.isEmpty treats a null logo and an empty logo alike, so both count as missing.
        if (!TextUtils.isEmpty(model.logo)) {
            Glide.with(holder.itemView.context).load(model.logo).into(holder.imageViewClinicPic)
        } else {
            // The "soldarelConnect" flavor shows the default clinic logo, and every other flavor
            // shows app_icon.
            if(BuildConfig.FLAVOR == "soldarelConnect") {
                Glide.with(holder.itemView.context).load(R.drawable.icon_default_clinic_logo).into(holder.imageViewClinicPic)
            }else{
                Glide.with(holder.itemView.context).load(R.drawable.app_icon).into(holder.imageViewClinicPic)
            }

        }


        holder.textViewClinicsName.text = model.name

        /**click listeners*/
        holder.itemView.setOnClickListener {
            // The position passed is the one captured when this row was bound, not one looked up
            // at tap time.
            mListener.onListItemClick(model,position)
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
