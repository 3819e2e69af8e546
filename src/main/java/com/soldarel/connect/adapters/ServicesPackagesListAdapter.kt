/*
 * Lists service packages in rows inflated from row_services_packages. Each row's name text is
 * taken from the package's doctor_name field at the bound position. No other view in the row is
 * filled here.
 */
package com.soldarel.connect.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.soldarel.connect.model.clinic.ServicesPackages

class ServicesPackagesListAdapter(private val packagesList: MutableList<ServicesPackages>) :
    RecyclerView.Adapter<ServicesPackagesViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ServicesPackagesViewHolder {
        return ServicesPackagesViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_services_packages, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ServicesPackagesViewHolder, position: Int) {
        val packages = packagesList[position]
        // The shown name is doctor_name, so a null value leaves the row's text empty.
        holder.textViewServiceName.text = packages.doctor_name
        // A click on a package does nothing
        holder.itemView.setOnClickListener {

        }
    }

    override fun getItemCount(): Int = packagesList.size
}
