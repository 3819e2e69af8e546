/*
 * Holds the picture and name views of one child row for AddDoctorChildListAdapter. Each lookup
 * uses !!, so the inflated layout must contain both ids.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import de.hdodenhof.circleimageview.CircleImageView

class AddDoctorChildViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageViewChildPic: CircleImageView = view.findViewById<CircleImageView>(R.id.imageViewChildPic)!!
    val textViewChildName: TextView = view.findViewById<TextView>(R.id.textViewChildName)!!
}
