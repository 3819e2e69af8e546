/*
 * Shows appointment slots as buttons labelled "start-end" in local time, with one slot highlighted
 * as selected. The hosting context doubles as the click listener. A tap stores the position,
 * reports it, then redraws every row so that only the new selection stays highlighted. The host
 * can read or reset the selection through the accessors.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.appointment.Slot
import com.soldarel.connect.util.AppAndroidUtils

class AppointmentTimeSlotListAdapter : RecyclerView.Adapter<TimeSlotViewHolder> {
    private val timeSlotList: List<Slot>
    val context: Context
    /**
     * -1 means no slot is chosen. The host reads or resets the selection through its accessors.
     */
    private var lastSelectedPosition = -1
    fun getLastSelectedPosition() = lastSelectedPosition
    fun setLastSelectedPosition(position: Int) { lastSelectedPosition = position }
    private val onListItemClickListener: OnListItemClickListener<Int>
    /**
     * The value is compared against "ONLINE" to decide whether a video icon is shown.
     */
    val typeOfClinic: String
    constructor(
        timeSlotList: List<Slot>,
        typeOfClinic : String,
        context: Context
    ) {
        this.timeSlotList = timeSlotList
        this.typeOfClinic = typeOfClinic
        this.context = context
        // The hosting context receives the slot clicks
        onListItemClickListener = context as OnListItemClickListener<Int>
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeSlotViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_time_slot, parent, false)
        return TimeSlotViewHolder(view)
    }

    override fun onBindViewHolder(holder: TimeSlotViewHolder, position: Int) {
        // Both times pass through getTimeFromUTC and are joined with "-". A slot with a null
        // start_time or end_time throws at the !!.
        holder.buttonAvailableNextSlot.text =
            AppAndroidUtils.getTimeFromUTC(timeSlotList[position].start_time!!) + "-" + AppAndroidUtils.getTimeFromUTC(
                timeSlotList[position].end_time!!
            )
        // The selected slot gets white text on the selected background, and every other slot gets
        // blue text with a blue border.
        if (lastSelectedPosition == position) {

            holder.buttonAvailableNextSlot.setBackground(
                ContextCompat.getDrawable(context, R.drawable.selected_time_slot)
            )
            holder.buttonAvailableNextSlot.setTextColor(
                ContextCompat.getColor(context, R.color.white)
            )
        } else {
            holder.buttonAvailableNextSlot.setTextColor(
                ContextCompat.getColor(context, R.color.blue_text_color)
            )
            holder.buttonAvailableNextSlot.setBackground(
                ContextCompat.getDrawable(context, R.drawable.rounded_blue_border)
            )

        }
        // The comparison is exact and case-sensitive, so "online" gets no icon. The video icon
        // sits at the end (right) position.
        if (typeOfClinic.equals("ONLINE")) {
            holder.buttonAvailableNextSlot.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_videocam_blue_24dp, 0)
        }
        /*Add on click listener*/
        holder.itemView.setOnClickListener(View.OnClickListener {

            // The selection is stored before the listener runs, so the host can already read it
            // through getLastSelectedPosition.
            lastSelectedPosition = position
            onListItemClickListener.onListItemClick(position)
            // A full refresh is needed because the previously selected row must also lose its
            // highlight.
            notifyDataSetChanged()
        })
    }

    override fun getItemCount(): Int {
        return timeSlotList.size
    }
}
