/*
 * Shows MultiClinicLocation entries, each row giving the entry's location and name from
 * row_multi_clinic_location. A tap passes the whole item, not its position, to the listener, so
 * the caller gets the chosen clinic directly.
 */
package com.soldarel.connect.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.clinic.MultiClinicLocation
import androidx.recyclerview.widget.RecyclerView

class MultiClinicLocationAdapter(
    private val itemList: List<MultiClinicLocation>,
    private val mListener: OnListItemClickListener<MultiClinicLocation>
) :
    RecyclerView.Adapter<MultiClinicViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiClinicViewHolder {
        return MultiClinicViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_multi_clinic_location, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MultiClinicViewHolder, position: Int) {
        // The item is read once and captured by the click lambda, so the callback hands back the
        // object bound to this row.
        val item = itemList[position]
        holder.textViewLocation.text = item.location
        holder.textViewName.text = item.name
        holder.itemView.setOnClickListener {
            mListener.onListItemClick(item)
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
