/*
 * Displays a list of record strings as thumbnails loaded with Glide. Each string either gets a
 * fixed PDF icon or is loaded as an image source, with a placeholder shown while it loads. No
 * click handling is attached to the rows.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import androidx.recyclerview.widget.RecyclerView

class MultipleRecordsListAdapter(
    private val recordsList: List<String>,
    val context: Context
) :
    RecyclerView.Adapter<RecordsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordsViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_records_multile, parent, false)
        return RecordsViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecordsViewHolder, position: Int) {
        // This is a plain substring match anywhere in the string, so "report.pdf" and any other
        // path containing "pdf" both get the PDF icon.
        if (recordsList[position].contains("pdf")) {
            Glide.with(context).load(R.drawable.icon_pdf_thumbnail).into(holder.imageViewRecord)
        } else {
            Glide.with(context).load(recordsList[position]).apply(
                RequestOptions().placeholder(
                    R.drawable.icon_placeholder_record
                )
            ).into(holder.imageViewRecord)
        }
    }

    override fun getItemCount(): Int {
        return recordsList.size
    }
}
