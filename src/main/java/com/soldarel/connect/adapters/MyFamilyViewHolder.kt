/*
 * Holds the views of one row_my_family row, each looked up once at creation. These are the
 * circular child picture, the name, the relation label, the barcode text that MyFamilyAdapter uses
 * as a second tap target, and a card view.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import de.hdodenhof.circleimageview.CircleImageView

class MyFamilyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageViewChildPic: CircleImageView = view.findViewById(R.id.imageViewChildPic)
    val textViewChildName: TextView = view.findViewById(R.id.textViewChildName)
    val textViewRelation: TextView = view.findViewById(R.id.textViewRelation)
    val textViewBarcode: TextView = view.findViewById(R.id.textViewBarcode)
    val cardViewDoctor: CardView = view.findViewById(R.id.cardViewDoctor)
}
