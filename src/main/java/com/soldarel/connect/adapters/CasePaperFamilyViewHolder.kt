/*
 * Holds the picture, name, relation, email and mobile views of one family row for
 * CasePaperFamilyAdapter. Each TextView type comes from the generic lookup, and the !! makes
 * construction fail if any id is missing from the layout.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import de.hdodenhof.circleimageview.CircleImageView

class CasePaperFamilyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val imageViewProfilePic : CircleImageView = view.findViewById<CircleImageView>(R.id.imageViewProfilePic)!!
    val textViewName = view.findViewById<TextView>(R.id.textViewName)!!
    val textViewRelation = view.findViewById<TextView>(R.id.textViewRelation)!!
    val textViewEmailId = view.findViewById<TextView>(R.id.textViewEmailId)!!
    val textViewMobNumber = view.findViewById<TextView>(R.id.textViewMobNumber)!!

}
