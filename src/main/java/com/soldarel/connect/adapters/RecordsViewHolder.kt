/*
 * Holds the single record image view of a row, found once when the holder is built.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class RecordsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val imageViewRecord: ImageView = view.findViewById(R.id.imageViewRecord)

}
