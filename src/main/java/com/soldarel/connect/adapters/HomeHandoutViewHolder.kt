/*
 * Holds the title, description and image views of one home handout card, found once at
 * construction so repeated binds of a recycled row reuse them.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R

class HomeHandoutViewHolder(view : View) : RecyclerView.ViewHolder(view) {
    val textViewTitle: TextView = view.findViewById(R.id.textViewTitle)
    val textViewDescription: TextView = view.findViewById(R.id.textViewDescription)
    val imageViewHandout: ImageView = view.findViewById(R.id.imageViewHandout)
}
