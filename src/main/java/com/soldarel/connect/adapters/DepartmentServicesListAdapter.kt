/*
 * Fills row_clinic_services rows with each ClinicsServices item's name, description and optional
 * icon. A tapped item goes to the ServiceItemClickListener.
 */
package com.soldarel.connect.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.ServiceItemClickListener
import com.soldarel.connect.model.clinic.ClinicsServices
import com.soldarel.connect.util.AppImagesUtils

class DepartmentServicesListAdapter(private val itemList: List<ClinicsServices>, private val mListener: ServiceItemClickListener) :
    RecyclerView.Adapter<DepartmentServicesViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DepartmentServicesViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_clinic_services, parent, false)

        return DepartmentServicesViewHolder(view)
    }

    override fun onBindViewHolder(holder: DepartmentServicesViewHolder, position: Int) {
        val model = itemList[position]
        holder.textViewServiceName.text = model.service_name
        holder.textViewServiceDescription.text = model.description

        // The icon is read through the nested service, which may be null, so a null service and an
        // empty icon both take the else branch.
        if (!TextUtils.isEmpty(model.service?.icon)) {
            holder.progressBar.visibility = View.VISIBLE
            // The spinner is shown before the fetch starts. The progress bar is passed to
            // AppImagesUtils.fetchNormalImage with the image view, and the check above means an
            // icon is present here.
            AppImagesUtils.fetchNormalImage(
                holder.itemView.context,
                holder.imageViewServicePic,
                holder.progressBar,
                model.service?.icon ?: ""
            )
        } else {
            // A recycled row may still have a visible spinner or the icon from an earlier bind,
            // so both are cleared here.
            holder.progressBar.visibility = View.GONE
            Glide.with(holder.itemView.context).clear(holder.imageViewServicePic)
        }

        // Each bind replaces the previous click listener, so the row always reports the model it
        // currently shows.
        holder.itemView.setOnClickListener {
            mListener.onItemClickListener(model)
        }

    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
