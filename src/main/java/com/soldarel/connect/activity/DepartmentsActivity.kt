/*
 * Loads the clinic's departments from the network and shows them sorted by name in a searchable
 * list. When loading fails, an error layout with an optional retry appears instead. onCreate and
 * the retry button both go through fetchDepartmentsList, which checks connectivity before
 * getClinicsDepartmentsList sends the request. The response either builds mAdapter through
 * setUpDataWithView or shows a message through showErrorLayout. The search box filters mAdapter,
 * the request's Disposable is kept so onDestroy can cancel it, and tapping a department opens its
 * details screen.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.soldarel.connect.adapters.DashboardDepartmentListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.clinic.ClinicsDepartment
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class DepartmentsActivity : BaseActivity(), OnListItemClickListener<ClinicsDepartment> {

    /**
     * Stays null until a non-empty list loads, so searching before then does nothing.
     */
    private var mAdapter: DashboardDepartmentListAdapter? = null

    companion object {
        fun getIntent(activity: Activity): Intent {
            return Intent(activity, DepartmentsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_departments)
        setUpActivityToolBar(getString(R.string.hint_departments))
        fetchDepartmentsList()
        setUpViewListener()
    }

    private fun setUpViewListener() {
        findViewById<EditText>(R.id.editTextSearch)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every edit filters the current adapter with the whole field text.
                callSearchDepartment(s.toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
        findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Retry repeats the full fetch, including the connectivity check.
                fetchDepartmentsList()
            }
        })
    }

    private fun callSearchDepartment(searchString: String) {
        mAdapter?.filterItemList(searchString)
    }

    private fun fetchDepartmentsList() {
        AppAndroidUtils.hideKeyboard(this)
        if (AppAndroidUtils.isNetWorkAvailableNoMsg()) {
            getClinicsDepartmentsList()
        } else {
            showErrorLayout(getString(R.string.no_internet_connection))
        }
    }

    private var disposableGetDepartmentList: Disposable? = null
    private fun getClinicsDepartmentsList() {
        // Clearing the field fires the watcher with "", which refilters any existing adapter
        // before the new list arrives.
        findViewById<EditText>(R.id.editTextSearch)?.setText("")
        showLoader()
        // The request runs on the io scheduler and results come back on the main thread, because
        // both callbacks change views.
        disposableGetDepartmentList = RetrofitApiClient.createService(ApiInterface::class.java)
            .getClinicDepartmentsList(getString(R.string.app_id))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer {
                dismissLoader()
                if (it.isSuccessful) {
                    setUpDataWithView(it?.body()?.clinic_departments)
                } else if (it.code() == 401) {
                    handleAuthorizationFailed()
                } else {
                    val error = ErrorUtils.parseError(it)
                    if (error.message.isNullOrEmpty()) {
                        showErrorLayout(getString(R.string.hint_clinic_departments_coming_soon))
                    } else {
                        showErrorLayout(error.message)
                    }
                }
            }, Consumer {
                // Reached on transport or parsing failures, which always show the generic server
                // error.
                dismissLoader()
                showErrorLayout(getString(R.string.error_server_error_message))
            })
    }

    private fun setUpDataWithView(departmentList: List<ClinicsDepartment>?) {
        // A null or empty list shows the no-departments message and also hides the search box.
        if (departmentList.isNullOrEmpty()) {
            showErrorLayout(getString(R.string.hint_no_clinic_departments))
            findViewById<EditText>(R.id.editTextSearch)?.visibility = View.GONE
        } else {
            // sortedBy is case-sensitive and puts null names first. For example, ["Pediatrics",
            // null, "Cardiology"] becomes [null, "Cardiology", "Pediatrics"].
            val list = departmentList.sortedBy { it.department_name }
            // A new adapter replaces the old one on every successful load, so any earlier filter
            // is lost.
            mAdapter = DashboardDepartmentListAdapter(list, this)
            findViewById<RecyclerView>(R.id.recyclerViewDepartments)?.adapter = mAdapter
            findViewById<RecyclerView>(R.id.recyclerViewDepartments)?.visibility = View.VISIBLE
            findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
            findViewById<EditText>(R.id.editTextSearch)?.visibility = View.VISIBLE
        }
    }

    private fun showErrorLayout(messages: String?) {
        findViewById<RecyclerView>(R.id.recyclerViewDepartments)?.visibility = View.GONE
        findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewNoData)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewRetry).let {
            // Retry is hidden only when the message text equals the coming-soon string. This also
            // applies when the server sends that exact text.
            if (messages != getString(R.string.hint_clinic_departments_coming_soon)) {
                it?.visibility = View.VISIBLE
            } else {
                it?.visibility = View.GONE
            }
        }
        findViewById<TextView>(R.id.textViewNoData)?.text = messages
    }

    /**
     * Passes the tapped department, already in sorted order, to DepartmentDetailsActivity.
     */
    override fun onListItemClick(item: ClinicsDepartment) {
        startActivity(DepartmentDetailsActivity.getIntent(this, item))
        AppAndroidUtils.startFwdAnimation(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the loader in case the screen closes while a request is still running.
        dismissLoader()
        // Disposing stops a late response from updating views after the screen is destroyed.
        if (disposableGetDepartmentList != null) disposableGetDepartmentList!!.dispose()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }

}
