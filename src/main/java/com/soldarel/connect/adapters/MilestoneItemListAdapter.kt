/*
 * Binds each MilestoneData to an item_milestone row showing its name, an achieved switch and, when
 * an achievement date exists, the child's age on that date. The age is measured from the dob of
 * MedicalHistoryActivity.selectedChild. A tap on a row reports its position to the listener, which
 * the caller maps back to milestoneList.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.soldarel.connect.R
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.milestone.MilestoneData
import com.soldarel.connect.util.AppAndroidUtils
import androidx.recyclerview.widget.RecyclerView
import java.util.Date

class MilestoneItemListAdapter(
    private val milestoneList: List<MilestoneData>,
    val context: Context,
    listener: OnListItemClickListener<Int>
) :

    RecyclerView.Adapter<MilestoneViewHolder>() {

    private val onListItemClickListener: OnListItemClickListener<Int> = listener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MilestoneViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.item_milestone, parent, false)
        return MilestoneViewHolder(view)
    }

    override fun onBindViewHolder(holder: MilestoneViewHolder, position: Int) {
        holder.textViewMilestoneTitle.text = milestoneList[position].name
        // An empty or null date_achieved hides the date line; visibility is set in both branches
        // because a recycled holder keeps the previous row's state.
        if (TextUtils.isEmpty(milestoneList[position].date_achieved)) {
            holder.textViewMilestoneDate.visibility = View.GONE
        } else {
            holder.textViewMilestoneDate.visibility = View.VISIBLE
            // Reads shared static state: selectedChild and its dob must be set before any dated
            // row is bound, or the !! throws.
            var dob = MedicalHistoryActivity.selectedChild.dob
            var StartDate: Date = AppAndroidUtils.getDateObjectFromUTC(dob!!)!!
            var EndDate =
                AppAndroidUtils.getDateObjectFromUTC(milestoneList[position].date_achieved!!)!!
            // Child's age at the time the milestone was achieved
            var milestoneDate = AppAndroidUtils.calculateYearsAndMonths(StartDate, EndDate)
            // Both values of the returned pair are cut to whole numbers, so a pair of 1 and 6
            // shows as "1 years 6 months", with no singular form.
            holder.textViewMilestoneDate.text =
                "${milestoneDate.first.toInt()} years ${milestoneDate.second.toInt()} months"
        }
        // achieved must be non-null for every item shown.
        holder.switchMilestone.isChecked = milestoneList[position].achieved!!
        holder.itemView.setOnClickListener {
            // The listener receives the position captured when this row was bound.
            onListItemClickListener.onListItemClick(position)
        }
    }

    override fun getItemCount(): Int {
        return milestoneList.size
    }
}
