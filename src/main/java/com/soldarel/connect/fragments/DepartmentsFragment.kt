package com.soldarel.connect.fragments

import com.soldarel.connect.R
import com.soldarel.connect.activity.DepartmentsActivity
import com.soldarel.connect.activity.DepartmentDetailsActivity
import com.soldarel.connect.adapters.DashboardDepartmentListAdapter
import com.soldarel.connect.model.clinic.ClinicsDepartment
import com.soldarel.connect.model.clinic.ClinicsDepartmentResponse
import com.soldarel.connect.network.ApiInterface

/**
 * The dashboard's departments tab: the clinic's departments by name, searchable; a tap opens the department.
 */
class DepartmentsFragment : ClinicCatalogueFragment<ClinicsDepartmentResponse, ClinicsDepartment>() {
    override val searchHint = R.string.hint_departments
    override val unavailableMessage = R.string.hint_clinic_departments_coming_soon
    override val emptyMessage = R.string.hint_no_clinic_departments

    override fun searchIntent() = DepartmentsActivity.getIntent(requireActivity())

    override fun fetch(api: ApiInterface, appId: String) = api.getClinicDepartmentsList(appId)

    override fun itemsOf(body: ClinicsDepartmentResponse?) = body?.clinic_departments

    override fun adapterFor(items: List<ClinicsDepartment>) =
        DashboardDepartmentListAdapter(items.sortedBy { it.department_name }, this)

    override fun detailIntent(item: ClinicsDepartment) = DepartmentDetailsActivity.getIntent(requireActivity(), item)
}
