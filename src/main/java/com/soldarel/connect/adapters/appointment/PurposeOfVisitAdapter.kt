/*
 * Lists visit purposes as radio buttons and keeps the user's choice in the items' is_selected
 * flags, so getSelectedItem can read it from the list. When a row is checked, its listener clears
 * the previously selected item's flag and rebinds that row.
 */
package com.soldarel.connect.adapters.appointment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.soldarel.connect.model.appointment.PurposeOfVisit

class PurposeOfVisitAdapter(private val itemList: ArrayList<PurposeOfVisit>) :
    RecyclerView.Adapter<PurposeOfVisitViewHolder>() {
    /**
     * Position of the last selected item, or -1 before any; it is set both when a selected row is
     * bound and when a row is checked.
     */
    private var prevSelection = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurposeOfVisitViewHolder {
        return PurposeOfVisitViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_purpose_of_visit, parent, false)
        )
    }

    override fun onBindViewHolder(holder: PurposeOfVisitViewHolder, position: Int) {
        val model = itemList[position]
        holder.buttonName.text = model.name

        // A recycled holder still carries the previous item's listener, which must not see this
        // bind's check.
        holder.buttonName.setOnCheckedChangeListener(null)
        if (model.is_selected == true) {
            holder.buttonName.isChecked = true
            prevSelection = position
        } else {
            holder.buttonName.isChecked = false
        }

        // Single selection: checking an item clears the previously selected one
        holder.buttonName.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                model.is_selected = true

                // Example: item 2 is selected and item 4 is checked; item 2's flag is cleared,
                // notifyItemChanged(2) rebinds its row unchecked, and prevSelection becomes 4.
                if (prevSelection >= 0) {
                    itemList[prevSelection].is_selected = false
                    notifyItemChanged(prevSelection)
                }
                prevSelection = position
            } else {
                model.is_selected = false
            }
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Returns the name of the first selected item in list order, or null when none is selected.
     */
    fun getSelectedItem(): String? {
        for (model in itemList) {
            if (model.is_selected == true) {
                return model.name
            }
        }
        return null
    }

}
