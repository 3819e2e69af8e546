/*
 * Caches the circular photo and the name views of a doctor row. The non-null assertions throw at
 * creation if the layout lacks either id.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import de.hdodenhof.circleimageview.CircleImageView

class ClinicViewHolder(view: View): RecyclerView.ViewHolder(view) {

    val imageViewDoctorPic: CircleImageView = view.findViewById<CircleImageView>(R.id.imageViewDoctorPic)!!
    val textViewDoctorName: TextView = view.findViewById<TextView>(R.id.textViewDoctorName)!!

}
