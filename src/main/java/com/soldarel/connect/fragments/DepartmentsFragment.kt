package com.soldarel.connect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.soldarel.connect.R
import com.soldarel.connect.activity.DepartmentsActivity
import com.soldarel.connect.activity.DepartmentDetailsActivity
import com.soldarel.connect.adapters.DashboardDepartmentListAdapter
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.clinic.ClinicsDepartment
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_clinic_catalogue.*

/**
 * The dashboard's departments tab: the clinic's departments by name, searchable; a tap opens the department.
 */
class DepartmentsFragment : BaseFragment(), OnListItemClickListener<ClinicsDepartment> {
    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_clinic_catalogue, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        editTextSearch.hint = getString(R.string.hint_departments)
        // The search opens the full departments screen, which filters the list as the user types.
        editTextSearch.isFocusable = false
        editTextSearch.setOnClickListener {
            startActivity(DepartmentsActivity.getIntent(requireActivity()))
            AppAndroidUtils.startFwdAnimation(requireActivity())
        }
        view.findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener { fetchDepartments() }
        fetchDepartments()
    }

    private fun fetchDepartments() {
        if (!AppAndroidUtils.isNetWorkAvailableNoMsg()) {
            showErrorLayout(getString(R.string.no_internet_connection))
            return
        }
        showLoader()
        disposable = RetrofitApiClient.createService(ApiInterface::class.java)
            .getClinicDepartmentsList(getString(R.string.app_id))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissLoader()
                when {
                    response.isSuccessful -> setDepartments(response.body()?.clinic_departments)
                    response.code() == 401 -> handleAuthorizationFailed()
                    else -> showErrorLayout(ErrorUtils.parseError(response).message
                        ?: getString(R.string.hint_clinic_departments_coming_soon))
                }
            }, {
                dismissLoader()
                showErrorLayout(getString(R.string.error_server_error_message))
            })
    }

    private fun setDepartments(departments: List<ClinicsDepartment>?) {
        if (departments.isNullOrEmpty()) {
            showErrorLayout(getString(R.string.hint_no_clinic_departments))
            return
        }
        recyclerViewItems.adapter = DashboardDepartmentListAdapter(departments.sortedBy { it.department_name }, this)
        recyclerViewItems.visibility = View.VISIBLE
        editTextSearch.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
    }

    private fun showErrorLayout(message: String?) {
        recyclerViewItems?.visibility = View.GONE
        view?.findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.textViewNoData)?.text = message
    }

    override fun onListItemClick(item: ClinicsDepartment) {
        startActivity(DepartmentDetailsActivity.getIntent(requireActivity(), item))
        AppAndroidUtils.startFwdAnimation(requireActivity())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }
}
