/*
 * Shows one kind of measurement history as a list of cards, where the constructor's type string
 * picks which field of each Anthropometry record is shown and which unit is appended.
 * onBindViewHolder fills the capture date, the value text and a "By ..." label from
 * recorded_by_role. The edit-and-delete controls are first switched off and then switched on only
 * for parent-recorded rows. Taps on the card and on the delete button pass the Anthropometry at
 * that position to the listener's onEditClick and onDeleteClick.
 */
package com.soldarel.connect.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R
import com.soldarel.connect.model.graph.Anthropometry
import com.soldarel.connect.util.AppAndroidUtils

class UploadGraphHeightWeightAdapter(
    private val anthropometryList: ArrayList<Anthropometry>,
    private val type: String,
    private val listener: OnUploadHeightWeightItemClickListener
) :
    RecyclerView.Adapter<UploadWeightHeightViewHolder>() {
    /**
     * Same object as the listener parameter, kept as a field so the click lambdas in
     * onBindViewHolder can call it.
     */
    private val onListItemClickListener: OnUploadHeightWeightItemClickListener = listener
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UploadWeightHeightViewHolder {
        return UploadWeightHeightViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_edit_anthropometry, parent, false)
        )
    }

    override fun onBindViewHolder(holder: UploadWeightHeightViewHolder, position: Int) {
        // Looks up by adapter position, so the list and the adapter must stay in step whenever
        // either one changes.
        val anthropometry = anthropometryList.get(position)
        // TextUtils.isEmpty is true for both null and "", so either case shows "-" instead of a
        // formatted date.
        holder.textViewRecordDate.setText(if (!TextUtils.isEmpty(anthropometry.capture_date)) AppAndroidUtils.getDateFromUTC(
            anthropometry.capture_date
        ) else "-")
        // Numeric strings drop a trailing ".0" before the unit is appended, so "72.0" shows as
        // "72 kg" and "10.05" stays "10.05 kg"; a null value shows "-".
        when (type) {
            "Weight" -> holder.textViewUnit.setText(
                if (anthropometry.getWeight() != null) anthropometry.getWeight().removeSuffix(
                    ".0"
                ) + " kg" else "-"
            )
            "Height" -> holder.textViewUnit.setText(
                if (anthropometry.getHeight() != null) anthropometry.getHeight()
                    .removeSuffix(".0") + " cm" else "-"
            )
            "Head Circumference" -> holder.textViewUnit.setText(if (anthropometry.head_circumference != null) anthropometry.head_circumference.toString() else "-")
            "Pulse" -> holder.textViewUnit.setText(
                if (anthropometry.heart_rate != null) anthropometry.getHeart_rate()
                    .removeSuffix(".0") + " min" else "-"
            )
            "Respiratory Rate" -> holder.textViewUnit.setText(
                if (anthropometry.respiratory_rate != null) anthropometry.getRespiratory_rate()
                    .removeSuffix(".0") + " min" else "-"
            )
            "Oxygen Saturation" -> holder.textViewUnit.setText(
                if (anthropometry.oxygen_saturation != null) anthropometry.getOxygen_saturation()
                    .removeSuffix(".0") + " " else "-"
            )
            "Blood Pressure" -> holder.textViewUnit.setText(
                if (anthropometry.blood_pressure != null) anthropometry.getBlood_pressure()
                    .removeSuffix(".0") + " mm/Hg" else "-"
            )
            "Temperature" -> holder.textViewUnit.setText(
                if (anthropometry.temperature != null) anthropometry.getTemperature()
                    .removeSuffix(".0") + " F" else "-"
            )
        }
        // Holders are recycled, so these defaults must be set on every bind. Otherwise a row that
        // last showed a parent record would keep its visible delete button when reused for a
        // doctor's record.
        holder.layoutRow.isClickable = false
        holder.buttonDelete.visibility = View.INVISIBLE
        if (!TextUtils.isEmpty(anthropometry.recorded_by_role)) {
            // Only records entered by the parent can be edited or deleted
            when (anthropometry.recorded_by_role?.toLowerCase()) {
                "doctor" -> {
                }
                "receptionist" -> {
                }
                "parent" -> {
                    holder.layoutRow.isClickable = true
                    holder.buttonDelete.visibility = View.VISIBLE
                }
            }
            // The match here is exact and case-sensitive, unlike the lower-cased check above.
            // "Parent" shows "By Self", while "Doctor" shows "By Doctor".
            if (anthropometry.getRecorded_by_role() == "Parent") holder.textViewRecordBy.setText("By Self") else holder.textViewRecordBy.setText(
                "By " + anthropometry.getRecorded_by_role()
            )
        }
        // The position is captured at bind time, and the item is read from the list again when the
        // tap happens.
        holder.layoutRow.setOnClickListener { onListItemClickListener.onEditClick(anthropometryList.get(position)) }
        holder.buttonDelete.setOnClickListener {
            onListItemClickListener.onDeleteClick(
                anthropometryList.get(
                    position
                )
            )
        }
    }

    /**
     * The row count is the list size, so an empty list shows no rows.
     */
    override fun getItemCount(): Int {
        return anthropometryList.size
    }

}
