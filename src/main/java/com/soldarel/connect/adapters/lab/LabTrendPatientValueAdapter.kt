/*
 * Lists the recorded values of one lab trend with their date, who entered them, and the value with
 * its unit. The current user's info is read once at construction. Its name is compared with each
 * entry's updated_by both to show "Self" and to decide whether tapping the row hands the entry to
 * the listener for editing.
 */
package com.soldarel.connect.adapters.lab

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.soldarel.connect.model.lab.LabTrend
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.util.AppDateTimeUtils
import com.soldarel.connect.util.SharedPreferenceManager

class LabTrendPatientValueAdapter(
    private val context: Context,
    private val labTrend: LabTrend,
    private val itemList: List<LabTrend>,
    private val mListener: PatientLabTrendItemListener
) : RecyclerView.Adapter<PatientValueBindViewHolder>() {
    private var userData = Data()

    init {
        userData = SharedPreferenceManager.getUserInfo(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatientValueBindViewHolder {
        return PatientValueBindViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_lab_trend_value, parent, false)
        )
    }

    override fun onBindViewHolder(holder: PatientValueBindViewHolder, position: Int) {
        val model = itemList[position]
        if (!model.date.isNullOrEmpty()) {
            holder.textViewDate.text = AppDateTimeUtils.formatDateIntoMMMDDYYYY(model.date)
        }

        if (userData.name == model.updated_by) {
            holder.textViewDoctorName.text = "Self"
        } else {
            holder.textViewDoctorName.text = model.updated_by
        }

        // Prefer the entry's own unit, then fall back to the trend's unit
        if (!model.unit.isNullOrEmpty() && model.unit != "null") {
            // Example: value "7.0" with unit "mmol/L" shows "7 mmol/L"; a literal "null" unit
            // counts as missing, like an empty one.
            holder.textViewValue.text = "${model.value?.removeSuffix(".0")} ${model.unit}"
        } else {
            if (!labTrend.unit.isNullOrEmpty() && labTrend.unit != "null") {
                holder.textViewValue.text = "${model.value?.removeSuffix(".0")} ${labTrend.unit}"
            } else {
                holder.textViewValue.text = model.value?.removeSuffix(".0")
            }
        }

        // Only values entered by the user themselves can be edited
        if (userData.name == model.updated_by) {
            holder.itemView.setOnClickListener {
                // Tapping one of the user's own entries that has no test_name does nothing;
                // otherwise the listener gets the entry with the action "update_value".
                if (!model.test_name.isNullOrEmpty()) {
                    mListener.updateLabTrend(model, "update_value")
                }
            }
        } else {
            // Cleared so a recycled row that last showed one of the user's own entries does not
            // keep its click action.
            holder.itemView.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
