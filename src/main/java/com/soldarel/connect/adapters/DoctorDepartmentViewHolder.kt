/*
 * Keeps the two circular images and the name text of a department doctor row, looked up once so
 * that DepartmentDoctorsListAdapter can refill them when the row is recycled.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import de.hdodenhof.circleimageview.CircleImageView

class DoctorDepartmentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageViewDoctorSpeciality: CircleImageView = view.findViewById(R.id.imageViewDoctorSpeciality)
    val imageViewDoctorPic: CircleImageView = view.findViewById(R.id.imageViewDoctorPic)
    val textViewDoctorName: TextView = view.findViewById(R.id.textViewDoctorName)

}
