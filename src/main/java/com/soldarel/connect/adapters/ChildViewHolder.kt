/*
 * Holds a child picture, name and enclosing CardView for one row. Each findViewById uses !!, so
 * the inflated layout must contain all three ids or the constructor throws NullPointerException.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import de.hdodenhof.circleimageview.CircleImageView

class ChildViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageViewChildPic: CircleImageView = view.findViewById<CircleImageView>(R.id.imageViewChildPic)!!
    val textViewChildName: TextView = view.findViewById<TextView>(R.id.textViewChildName)!!
    val cardViewDoctor: CardView = view.findViewById<CardView>(R.id.cardViewDoctor)!!
}
