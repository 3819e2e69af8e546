package com.soldarel.connect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.soldarel.connect.R
import com.soldarel.connect.activity.ServicesActivity
import com.soldarel.connect.activity.ServicesDetailsActivity
import com.soldarel.connect.adapters.DashboardServicesListAdapter
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.clinic.ClinicsServices
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_clinic_catalogue.*

/**
 * The dashboard's services tab: the clinic's services, searchable; a tap opens the service and its doctors.
 */
class ServicesFragment : BaseFragment(), OnListItemClickListener<ClinicsServices> {
    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_clinic_catalogue, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        editTextSearch.hint = getString(R.string.hint_services)
        // The search opens the full services screen, which filters the list as the user types.
        editTextSearch.isFocusable = false
        editTextSearch.setOnClickListener {
            startActivity(ServicesActivity.getIntent(requireActivity()))
            AppAndroidUtils.startFwdAnimation(requireActivity())
        }
        view.findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener { fetchServices() }
        fetchServices()
    }

    private fun fetchServices() {
        if (!AppAndroidUtils.isNetWorkAvailableNoMsg()) {
            showErrorLayout(getString(R.string.no_internet_connection))
            return
        }
        showLoader()
        disposable = RetrofitApiClient.createService(ApiInterface::class.java)
            .getClinicServicesList(getString(R.string.app_id))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissLoader()
                when {
                    response.isSuccessful -> setServices(response.body()?.clinic_services)
                    response.code() == 401 -> handleAuthorizationFailed()
                    else -> showErrorLayout(ErrorUtils.parseError(response).message
                        ?: getString(R.string.hint_clinic_services_coming_soon))
                }
            }, {
                dismissLoader()
                showErrorLayout(getString(R.string.error_server_error_message))
            })
    }

    private fun setServices(services: List<ClinicsServices>?) {
        if (services.isNullOrEmpty()) {
            showErrorLayout(getString(R.string.hint_no_clinic_services))
            return
        }
        recyclerViewItems.adapter = DashboardServicesListAdapter(services.sortedBy { it.service_name }, this)
        recyclerViewItems.visibility = View.VISIBLE
        editTextSearch.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
    }

    private fun showErrorLayout(message: String?) {
        recyclerViewItems?.visibility = View.GONE
        view?.findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.textViewNoData)?.text = message
    }

    override fun onListItemClick(item: ClinicsServices) {
        startActivity(ServicesDetailsActivity.getIntent(requireActivity(), item, BaseFragment.childrenList))
        AppAndroidUtils.startFwdAnimation(requireActivity())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }
}
