/*
 * Holds a clinic row's name text and circular clinic image, found once by id so that
 * DoctorClinicListAdapter can reuse them on each bind.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import de.hdodenhof.circleimageview.CircleImageView

class DoctorClinicListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textViewClinicsName: TextView = view.findViewById(R.id.textViewName)
    val imageViewClinicPic: CircleImageView = view.findViewById(R.id.imageViewClinicPic)

}
