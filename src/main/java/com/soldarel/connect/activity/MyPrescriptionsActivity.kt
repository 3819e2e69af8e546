/*
 * Lists the signed-in user's prescription entries for the first child in
 * BaseFragment.childrenList. onCreate loads the stored user, and fetchDataFromAPI requests medical
 * history records on an IO thread, with the Retrofit response handled on the main thread.
 * setUpRecycleView keeps only entries whose record_type is "Prescription" and binds them to a
 * PrescriptionListAdapter, or switches to the shared error layout. A tap passes the item's
 * position and the whole filtered list to MedicalHistoryDetailActivity. The pending request is
 * disposed in onStop.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.soldarel.connect.adapters.PrescriptionListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.medicalHistory.GetMedicalHistoryRecords
import com.soldarel.connect.model.medicalHistory.HistoryData
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MyPrescriptionsActivity : BaseActivity(), OnListItemClickListener<Pair<Int, HistoryData>> {

    /**
     * Starts as an empty Data and is replaced in onCreate by the stored user info; its id is sent
     * as the parent ID.
     */
    private var userData = Data()
    /**
     * Holds the filtered records. The same list backs the adapter and is handed to the detail
     * screen, so a tapped position indexes it directly.
     */
    private val prescriptionList: ArrayList<HistoryData> = ArrayList()
    /**
     * Keeps the latest subscription so onStop can cancel it.
     */
    private var disposableAPI: Disposable? = null

    companion object {
        fun getIntent(activity: Activity): Intent {
            return Intent(activity, MyPrescriptionsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_prescriptions)
        userData = SharedPreferenceManager.getUserInfo(this)
        setUpActivityToolBar(getString(R.string.my_prescriptions))
        // Runs after setContentView, because both the list and error paths look up views from this
        // layout.
        fetchDataFromAPI()
    }

    private fun fetchDataFromAPI() {
        // A load needs both a network and at least one child, and it only uses the child at index
        // 0. With an empty childrenList the no-internet message and its retry are shown even when
        // online.
        if (AppAndroidUtils.isNetWorkAvailableNoMsg() && BaseFragment.childrenList.isNotEmpty()) {
            callRecordsList(userData.id, BaseFragment.childrenList[0].id)
        } else {
            showErrorLayout(getString(R.string.no_internet_connection))
        }
    }

    private fun callRecordsList(parentID: String?, childID: String?) {
        // Both the success and error consumers dismiss this loader, so each outcome clears it.
        showLoader()
        val apiInterface = RetrofitApiClient.createService(ApiInterface::class.java)
        // subscribeOn(io) moves the network call off the main thread, and observeOn(mainThread)
        // delivers results where views can be changed.
        disposableAPI =
            apiInterface.callGetMedicalHistoryRecords(parentID, childID).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribeOn(Schedulers.io()).subscribe({
                dismissLoader()
                // A successful response can still carry a null body; setUpRecycleView treats that
                // as no records.
                if (it.isSuccessful) {
                    setUpRecycleView(it.body())
                } else {
                    // A 401 goes to BaseActivity's authorization handling instead of the error
                    // layout.
                    if (it.code() == 401) {
                        handleAuthorizationFailed()
                    } else {
                        val errorResponse = ErrorUtils.parseError(it)
                        showErrorLayout(errorResponse.message)
                    }
                }
            }, {
                // Transport failures show the generic server error. Because that text differs from
                // the no-internet string, retry stays hidden.
                dismissLoader()
                showErrorLayout(getString(R.string.error_server_error_message))
            })
    }

    private fun setUpRecycleView(body: GetMedicalHistoryRecords?) {
        // A null body or null data is iterated as an empty list, which ends in the
        // no_prescription_recorded message.
        for (record in body?.data ?: ArrayList<HistoryData>()) {
            // Matching ignores case, so "prescription" and "PRESCRIPTION" both pass, while
            // "Record" entries are skipped.
            if (record.record_type.equals("Prescription", true)) {
                prescriptionList.add(record)
            }
        }
        if (prescriptionList.isNotEmpty()) {
            val prescriptionListAdapter =
                PrescriptionListAdapter(prescriptionList, this, this)
            findViewById<RecyclerView>(R.id.recyclerViewMyPrescriptions)?.adapter = prescriptionListAdapter
            hideErrorLayout()
        } else {
            showErrorLayout(getString(R.string.no_prescription_recorded))
        }
    }

    override fun onListItemClick(item: Pair<Int, HistoryData>) {
        // Only the position is used. The HistoryData in the pair is ignored because the detail
        // screen reads from prescriptionList.
        openMedicalHistoryDetailActivity(item.first)
    }

    private fun openMedicalHistoryDetailActivity(position: Int) {
        // Started without a request code, so returning from the detail screen does not reload this
        // list.
        val intent = MedicalHistoryDetailActivity.getIntent(this, "0", position, prescriptionList,false)
        startActivity(intent)
    }


    private fun showErrorLayout(messages: String?) {
        findViewById<RecyclerView>(R.id.recyclerViewMyPrescriptions)?.visibility = View.GONE
        findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE

        findViewById<TextView>(R.id.textViewNoData)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewNoData)?.text = messages

        // Retry shows only when the message exactly equals the no_internet_connection string. For
        // example, a parsed server message hides it.
        if (messages == getString(R.string.no_internet_connection)) {
            findViewById<TextView>(R.id.textViewRetry)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.textViewRetry)?.visibility = View.GONE
        }
        // The listener is attached on every call, even while retry is hidden, and re-runs the full
        // availability check.
        findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener {
            fetchDataFromAPI()
        }

    }

    private fun hideErrorLayout() {
        findViewById<RecyclerView>(R.id.recyclerViewMyPrescriptions)?.visibility = View.VISIBLE
        findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
    }

    override fun onStop() {
        super.onStop()
        // Disposing drops a response that arrives after the stop. Since fetching starts only from
        // onCreate, coming back to the screen does not reload it.
        dismissLoader()
        disposableAPI?.dispose()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }
}
