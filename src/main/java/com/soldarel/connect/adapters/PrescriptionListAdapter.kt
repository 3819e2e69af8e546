/*
 * Lists medical-history records as thumbnails with a date and picks how to draw each thumbnail
 * from the record's file_type. Image records load through AppImagesUtils with a visible progress
 * bar, and video records load the file through Glide. Any other type shows a fixed PDF icon. A tap
 * on a row passes the row position and its record to the listener as a Pair.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.medicalHistory.HistoryData
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.AppImagesUtils

class PrescriptionListAdapter(
    private val prescriptionList: List<HistoryData>, val context: Context,
    private val onListItemClickListener: OnListItemClickListener<Pair<Int, HistoryData>>
) :
    RecyclerView.Adapter<PrescriptionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrescriptionViewHolder =
        PrescriptionViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_records_medical_history,
                parent,
                false
            )
        )

    override fun onBindViewHolder(holder: PrescriptionViewHolder, position: Int) {
        // Parsing happens only when test_date has text. Otherwise the date is left blank.
        if (!prescriptionList[position].test_date.isNullOrEmpty()) {
            holder.textViewDate.text =
                AppAndroidUtils.getDateFromUTC(prescriptionList[position].test_date)
        } else {
            holder.textViewDate.text = ""
        }
        // The comparison ignores case, so "image" and "IMAGE" both match. A null file_type matches
        // neither branch and falls through to the PDF icon.
        if (prescriptionList[position].file_type.equals("Image", true)) {
            holder.progressBar.visibility = View.VISIBLE
            AppImagesUtils.fetchNormalImage(
                context,
                holder.imageViewRecord,
                holder.progressBar,
                prescriptionList[position].file ?: ""
            )
        } else if (prescriptionList[position].file_type.equals("Video", true)) {
            // Every branch sets the bar's visibility, because rows are recycled and a bar left
            // visible by an earlier image row would otherwise stay on screen.
            holder.progressBar.visibility = View.GONE
            Glide.with(context).load(prescriptionList[position].file).into(holder.imageViewRecord)
        } else {
            holder.progressBar.visibility = View.GONE
            Glide.with(context).load(R.drawable.icon_pdf_thumbnail)
                .into(holder.imageViewRecord)
        }

        // Each bind sets a new click listener, replacing the one from the recycled row's previous
        // item.
        holder.itemView.setOnClickListener {
            onListItemClickListener.onListItemClick(Pair(position, prescriptionList[position]))

        }
    }

    override fun getItemCount(): Int = prescriptionList.size

}
