/*
 * Fetches the clinic services for this app's id, shows them in a divided list that a search box
 * filters, and opens the details screen for a tapped service. onCreate calls fetchServicesList,
 * which checks connectivity before getClinicsServicesList clears the search box, shows the loader
 * and subscribes to the API call. A successful response goes to setUpDataWithView, a 401 goes to
 * handleAuthorizationFailed, and any other outcome goes to showErrorLayout, whose message decides
 * whether the retry link shows. The retry link reruns the same fetch, and onDestroy disposes the
 * pending call.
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

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.adapters.DashboardServicesListAdapter
import com.soldarel.connect.base.BaseActivity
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

class ServicesActivity : BaseActivity(), OnListItemClickListener<ClinicsServices> {

    /**
     * Null until a load returns a non-empty list; until then search input is ignored through the
     * safe call.
     */
    private var mAdapter: DashboardServicesListAdapter? = null
    private var disposableGetServicesList: Disposable? = null

    companion object {
        fun getIntent(activity: Activity?): Intent {
            return Intent(activity, ServicesActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_services)
        setUpActivityToolBar(getString(R.string.hint_services))
        fetchServicesList()
        setUpViewListener()
    }

    private fun setUpViewListener() {
        // Runs on every edit, including the programmatic setText("") in getClinicsServicesList.
        findViewById<EditText>(R.id.editTextSearch)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                callSearchServices(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener { fetchServicesList() }
    }

    private fun callSearchServices(searchString: String) {
        mAdapter?.filterItemList(searchString)
    }

    private fun fetchServicesList() {
        // Without a connection the error layout shows the no-internet message with retry visible.
        AppAndroidUtils.hideKeyboard(this)
        if (AppAndroidUtils.isNetWorkAvailableNoMsg()) {
            getClinicsServicesList()
        } else {
            showErrorLayout(getString(R.string.no_internet_connection))
        }
    }

    private fun getClinicsServicesList() {
        // Clearing the box fires afterTextChanged, so an adapter from an earlier load is filtered
        // with an empty string.
        findViewById<EditText>(R.id.editTextSearch)?.setText("")
        showLoader()
        // The call runs on the io scheduler and reports on the main thread. The disposable is kept
        // so onDestroy can cancel it.
        disposableGetServicesList =
                RetrofitApiClient.createService(ApiInterface::class.java)
                        .getClinicServicesList(getString(R.string.app_id)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({ response ->
                            dismissLoader()
                            // Branches are tried in order: any successful response is handled
                            // first, then a 401, then every other status.
                            when {
                                response.isSuccessful -> {
                                    setUpDataWithView(response.body()?.clinic_services)
                                }
                                response.code() == 401 -> handleAuthorizationFailed()
                                else -> {
                                    val mError = ErrorUtils.parseError(response)
                                    // A server error without a message is shown as the coming-soon
                                    // text, the one message for which showErrorLayout hides retry.
                                    if (mError.message.isNullOrEmpty())
                                        showErrorLayout(getString(R.string.hint_clinic_services_coming_soon))
                                    else
                                        showErrorLayout(mError.message)

                                }
                            }
                        }, {
                            // Any error signalled by the stream, such as a failed connection,
                            // lands here and shows the generic server error with retry visible.
                            dismissLoader()
                            showErrorLayout(getString(R.string.error_server_error_message))
                        }
                        )
    }

    private fun showErrorLayout(messages: String?) {
        findViewById<RecyclerView>(R.id.recyclerViewServices)?.visibility = View.GONE
        findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewNoData)?.visibility = View.VISIBLE

        // Retry depends on the text alone. For example, the no-internet or no-services message
        // shows retry, while the coming-soon message hides it, so a server message equal to that
        // text hides it too.
        if (messages != getString(R.string.hint_clinic_services_coming_soon)) {
            findViewById<TextView>(R.id.textViewRetry)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.textViewRetry)?.visibility = View.GONE
        }
        findViewById<TextView>(R.id.textViewNoData)?.text = messages
    }

    private fun setUpDataWithView(clinicServices: List<ClinicsServices>?) {
        if (clinicServices.isNullOrEmpty()) {
            // A null or empty list shows the no-services message with retry visible and hides the
            // search box, which would have nothing to filter.
            showErrorLayout(getString(R.string.hint_no_clinic_services))
            findViewById<EditText>(R.id.editTextSearch)?.visibility = View.GONE
        } else {
            // The oxycureWellness flavor keeps the server's order; every other build sorts by
            // service_name, ascending.
            val sortedClinicService = if (BuildConfig.FLAVOR == "oxycureWellness") clinicServices else(clinicServices).sortedBy { it.service_name }
            val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
            val horizontalDivider = ContextCompat.getDrawable(this, R.drawable.ic_recycler_divider)
            // The !! throws if the divider drawable cannot be loaded.
            dividerItemDecoration.setDrawable(horizontalDivider!!)
            findViewById<RecyclerView>(R.id.recyclerViewServices)?.addItemDecoration(dividerItemDecoration)
            mAdapter = DashboardServicesListAdapter(sortedClinicService, this)
            findViewById<RecyclerView>(R.id.recyclerViewServices)?.adapter = mAdapter
            findViewById<RecyclerView>(R.id.recyclerViewServices)?.visibility = View.VISIBLE
            findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
            findViewById<EditText>(R.id.editTextSearch)?.visibility = View.VISIBLE
        }

    }

    /**
     * The details screen also receives the shared BaseFragment.childrenList, so it sees whatever
     * that list holds at tap time.
     */
    override fun onListItemClick(item: ClinicsServices) {
        val activity = this
        startActivity(ServicesDetailsActivity.getIntent(activity, item,
                BaseFragment.childrenList))
        AppAndroidUtils.startFwdAnimation(activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a loader that is still showing if the screen goes away mid-request.
        dismissLoader()
        // Cancelling here stops a late response from touching a destroyed screen. In this class only
        // the retry tap starts the request again.
        disposableGetServicesList?.dispose()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }
}
