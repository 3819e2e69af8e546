/*
 * Shows a searchable list of clinic services, one row_clinic_services row per item. The adapter
 * keeps the full list for searching and a separate shown list; filterItemList rebuilds the shown
 * list from the full one and redraws everything, and a tap on a row passes that row's item to the
 * listener.
 */
package com.soldarel.connect.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.clinic.ClinicsServices
import com.soldarel.connect.util.AppImagesUtils

class DashboardServicesListAdapter(
    private var itemList: List<ClinicsServices>,
    private val onListItemClickListener: OnListItemClickListener<ClinicsServices>
) :
    RecyclerView.Adapter<DashboardServicesViewHolder>() {
    /**
     * The full, unfiltered list that every search starts from; itemList is what is currently shown
     * and counted.
     */
    private var mItemMainList: List<ClinicsServices> = ArrayList()

    init {
        // Both properties point to the same list object until the first filter replaces itemList.
        mItemMainList = itemList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardServicesViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(
            R.layout.row_clinic_services, parent, false
        )
        return DashboardServicesViewHolder(view)
    }

    private fun filterList(filteredNamesList: List<ClinicsServices>) {
        itemList = filteredNamesList
        notifyDataSetChanged()
    }

    /**
     * Matching is case-insensitive and anywhere in service_name, so "den" keeps "Dental Care".
     * Items with a null name are always dropped, and an empty text keeps every item whose name is
     * non-null.
     */
    fun filterItemList(text: String) {
        val filteredList: MutableList<ClinicsServices> = ArrayList()
        for (item in mItemMainList) {
            if (item.service_name?.contains(text, true) == true) {
                filteredList.add(item)
            }
        }
        filterList(filteredList)
    }

    override fun onBindViewHolder(holder: DashboardServicesViewHolder, position: Int) {
        val clinicsServices = itemList[position]

        holder.textViewServiceName.text = clinicsServices.service_name
        // A null service, a null icon and an empty icon all take the else branch.
        if (clinicsServices.service?.icon?.isNotEmpty() == true) {
            holder.progressBar.visibility = View.VISIBLE
            AppImagesUtils.fetchNormalImage(
                holder.itemView.context,
                holder.imageViewServicePic,
                holder.progressBar,
                clinicsServices.service?.icon ?: ""
            )
        } else {
            // Hidden and cleared explicitly so a recycled holder doesn't keep a spinner or the
            // icon from its previous item.
            holder.progressBar.visibility = View.GONE
            Glide.with(holder.itemView.context).clear(holder.imageViewServicePic)
        }


        // The listener is set again on every bind, so a recycled row reports its current item.
        holder.itemView.setOnClickListener {
            onListItemClickListener.onListItemClick(clinicsServices)
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
