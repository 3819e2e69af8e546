/*
 * Renders a flat list of VaccineItem, where some entries are section headers and the rest are
 * vaccine cards. getItemViewType uses isHeader to choose a type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it. For a vaccine card, the due-date text comes from
 * the given flag, date_unknown, status and vaccination date, and the card colour and booking
 * control come from the status. Card taps go to onListItemClick, and booking taps go to
 * onBookAnAppointmentButtonClick with the position and item.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R
import com.soldarel.connect.model.vaccine.VaccineItem
import com.soldarel.connect.util.AppAndroidUtils

class VaccineListAdapter(
    private val vaccineList: List<VaccineItem>,
    private val context: Context,
    private val listener: OnVaccineListItemClickListener<VaccineItem>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType: 1 for header rows and 2 for vaccine rows.
     */
    private val header = 1
    private val item = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // Any view type other than item, including header, gets the header layout.
        if (viewType == item) {
            viewHolder =
                VaccineItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_vaccine, parent, false))
        } else {
            viewHolder =
                VaccineHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_vaccine_header, parent, false))
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This local item hides the item type constant for the rest of the method.
        val item = vaccineList[position]
        // Branches on the holder's class instead of the view type. The two agree because
        // onCreateViewHolder builds each holder from getItemViewType.
        if (holder is VaccineHeaderViewHolder) {
            holder.textViewHeader.text = item.getHeaderName()
        } else {
            val vaccineItemHolder = holder as VaccineItemViewHolder
            vaccineItemHolder.textViewVaccineTitle.text = item.getDisplay_name()
            // The comparison with true makes a null given value take the not-given branch.
            if (item.getGiven() == true) {
                // GONE removes the date line's space entirely. The INVISIBLE cases below keep the
                // space but show nothing.
                if (item.getDate_unknown() == true) {
                    vaccineItemHolder.textViewVaccineDueDate.visibility = View.GONE
                } else {
                    vaccineItemHolder.textViewVaccineDueDate.visibility = View.VISIBLE
                    if (TextUtils.isEmpty(item.getVaccination_date())) vaccineItemHolder.textViewVaccineDueDate.visibility =
                        View.INVISIBLE else vaccineItemHolder.textViewVaccineDueDate.text =
                        "Given On\n" + AppAndroidUtils.getDateFromUTC(
                            item.getVaccination_date() ?: ""
                        )
                }
            } else {
                // For a vaccine not yet given, "Still have time for immunization" (any case) shows
                // "Due On\n" plus the date, or hides the date if it is empty. Any other non-empty
                // status shows "Pending", and an empty status removes the line.
                if (!TextUtils.isEmpty(item.getStatus())) {
                    vaccineItemHolder.textViewVaccineDueDate.visibility = View.VISIBLE
                    if (item.getStatus().equals("Still have time for immunization", ignoreCase = true)) {
                        if (TextUtils.isEmpty(item.getVaccination_date())) vaccineItemHolder.textViewVaccineDueDate.visibility =
                            View.INVISIBLE else vaccineItemHolder.textViewVaccineDueDate.text =
                            "Due On\n" + AppAndroidUtils.getDateFromUTC(
                                item.getVaccination_date() ?: ""
                            )
                    } else vaccineItemHolder.textViewVaccineDueDate.text = "Pending"
                } else {
                    vaccineItemHolder.textViewVaccineDueDate.visibility = View.GONE
                }
            }
            // The booking control is hidden first on every bind. Only the "Still have time" branch
            // below can show it again, and only when isFirstFutureVaccine is true.
            vaccineItemHolder.buttonBookAnAppointment.visibility = View.GONE
            // White unless a known status below colours the card.
            vaccineItemHolder.cardLayout.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white))
            // Status strings are matched without regard to case. An unrecognised status leaves the
            // card white.
            if (!TextUtils.isEmpty(item.getStatus())) {
                when {
                    item.getStatus().equals("Not immunized on time", ignoreCase = true) -> {
                        vaccineItemHolder.cardLayout.setCardBackgroundColor(
                            ContextCompat.getColor(
                                context,
                                R.color.vaccine_pending_bg
                            )
                        )
                    }
                    item.getStatus().equals("immunized", ignoreCase = true) -> {
                        vaccineItemHolder.cardLayout.setCardBackgroundColor(
                            ContextCompat.getColor(
                                context,
                                R.color.vaccine_given_bg
                            )
                        )
                    }
                    item.getStatus().equals("Still have time for immunization", ignoreCase = true) -> {
                        vaccineItemHolder.cardLayout.setCardBackgroundColor(
                            ContextCompat.getColor(
                                context,
                                R.color.vaccine_due_bg
                            )
                        )
                        // The !! requires isFirstFutureVaccine to be non-null for items in this
                        // state, or binding throws.
                        vaccineItemHolder.buttonBookAnAppointment.visibility =
                            if (item.isFirstFutureVaccine()!!) View.VISIBLE else View.GONE
                    }
                }
            }
            // Listeners are replaced on each bind, so a recycled view always reports the item it
            // currently shows.
            vaccineItemHolder.cardLayout.setOnClickListener { listener.onListItemClick(item) }
            vaccineItemHolder.buttonBookAnAppointment.setOnClickListener { _ ->
                run {
                    // Passes the bind-time position together with the item, so the receiver knows
                    // which row was tapped.
                    listener.onBookAnAppointmentButtonClick(Pair(position, item))
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return vaccineList.size
    }

    /**
     * A header entry returns 1 and any other entry returns 2. onCreateViewHolder receives this
     * value as viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return if (vaccineList[position].isHeader()) header else item
    }
}
