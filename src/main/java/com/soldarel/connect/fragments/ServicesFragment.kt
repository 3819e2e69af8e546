/*
 * Adapts the generic ClinicCatalogueFragment to clinic services. It supplies the search hint and
 * message strings, the call that fetches a clinic app's services, and how to pull the list out of
 * the response. It also builds an adapter over the list sorted by name, and the intents for search
 * and for a tapped service.
 */
package com.soldarel.connect.fragments

import com.soldarel.connect.R
import com.soldarel.connect.activity.ServicesActivity
import com.soldarel.connect.activity.ServicesDetailsActivity
import com.soldarel.connect.adapters.DashboardServicesListAdapter
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.model.clinic.ClinicsServices
import com.soldarel.connect.model.clinic.ClinicsServicesResponse
import com.soldarel.connect.network.ApiInterface

/**
 * The dashboard's services tab: the clinic's services, searchable; a tap opens the service and its doctors.
 */
class ServicesFragment : ClinicCatalogueFragment<ClinicsServicesResponse, ClinicsServices>() {
    override val searchHint = R.string.hint_services
    override val unavailableMessage = R.string.hint_clinic_services_coming_soon
    override val emptyMessage = R.string.hint_no_clinic_services

    override fun searchIntent() = ServicesActivity.getIntent(requireActivity())

    override fun fetch(api: ApiInterface, appId: String) = api.getClinicServicesList(appId)

    /**
     * A null body gives null here rather than throwing.
     */
    override fun itemsOf(body: ClinicsServicesResponse?) = body?.clinic_services

    /**
     * Sorts a copy by service_name; sortedBy puts services with a null name first.
     */
    override fun adapterFor(items: List<ClinicsServices>) =
        DashboardServicesListAdapter(items.sortedBy { it.service_name }, this)

    /**
     * The tapped service travels together with BaseFragment.childrenList.
     */
    override fun detailIntent(item: ClinicsServices) =
        ServicesDetailsActivity.getIntent(requireActivity(), item, BaseFragment.childrenList)
}
