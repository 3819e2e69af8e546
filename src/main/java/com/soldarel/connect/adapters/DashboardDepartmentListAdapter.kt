/*
 * Lists clinic departments with a banner image and a name, and a tap passes the department to the
 * listener. A search can narrow the list. filterItemList matches names against the full list kept
 * at construction and swaps the result in as itemList. It then refreshes the whole list, so each
 * bind and count reads the filtered list.
 */
package com.soldarel.connect.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.clinic.ClinicsDepartment
import com.soldarel.connect.util.AppImagesUtils

class DashboardDepartmentListAdapter(
    private var itemList: List<ClinicsDepartment>,
    private val onListItemClickListener: OnListItemClickListener<ClinicsDepartment>
) : RecyclerView.Adapter<DepartmentViewHolder>() {
    /**
     * Holds the unfiltered list given at construction. Every search filters this list rather than
     * the shown itemList, so a wider query brings hidden rows back.
     */
    private var mItemMainList: List<ClinicsDepartment> = ArrayList()

    init {
        mItemMainList = itemList
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DepartmentViewHolder {
        return DepartmentViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_clinics_departments, parent, false)
        )
    }

    private fun filterList(filteredNamesList: List<ClinicsDepartment>) {
        itemList = filteredNamesList
        notifyDataSetChanged()
    }

    /**
     * Matches any part of department_name, ignoring case. Rows with a null name never match, and
     * an empty text keeps every named row. For example, "card" keeps "Cardiology".
     */
    fun filterItemList(text: String) {
        val filteredList = ArrayList<ClinicsDepartment>()
        for (clinicsDepartmentResult in mItemMainList) {
            if (clinicsDepartmentResult.department_name != null &&
                clinicsDepartmentResult.department_name!!.contains(text, ignoreCase = true)
            ) {
                filteredList.add(clinicsDepartmentResult)
            }
        }
        filterList(filteredList)
    }

    /**
     * Prefers the item's own banner_image, then the nested department's banner. It returns an
     * empty string when both are null or empty, so callers can test the result with isEmpty.
     */
    private fun getDepartmentBannerUrl(model: ClinicsDepartment): String? {

        when {
            !TextUtils.isEmpty(model.banner_image) -> {
                return model.banner_image// From depart Response
            }

            !TextUtils.isEmpty(model.department?.banner_image) -> {
                return model.department?.banner_image // From depart wrapper instance
            }

            else -> return ""
        }
    }

    override fun onBindViewHolder(
        holder: DepartmentViewHolder,
        position: Int
    ) {
        val model = itemList[position]

        // Without a banner, the progress bar is hidden and no load starts. Otherwise the bar is
        // shown first, then the URL, image view and bar are passed to AppImagesUtils.
        if (getDepartmentBannerUrl(model)?.isEmpty()!!) {
            holder.progressBar.visibility = View.GONE
        } else {
            holder.progressBar.visibility = View.VISIBLE
            AppImagesUtils.fetchNormalImage(
                holder.itemView.context,
                holder.imageViewDeptBanner,
                holder.progressBar,
                getDepartmentBannerUrl(
                    model
                )!!
            )
        }

        holder.textViewServiceName.text = model.department_name
        holder.itemView.setOnClickListener {
            onListItemClickListener.onListItemClick(model)
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
