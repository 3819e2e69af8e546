/*
 * Shows the logged-in user's certificate records for the first entry of BaseFragment.childrenList.
 * onCreate reads the stored user, sets the toolbar and calls fetchDataFromAPI, which either starts
 * the records request or shows the error layout. The response goes to setUpRecycleView, which
 * filters certificates into certificateList and binds them, or to showErrorLayout. certificateList
 * is shared with the click path: the tapped position and the whole list go to
 * MedicalHistoryDetailActivity, so positions index into the filtered list.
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

class MyCertificatesActivity : BaseActivity(), OnListItemClickListener<Any?> {

    /**
     * Holds the in-flight records subscription so onStop can dispose it; each retry reassigns it.
     */
    private var disposableAPI: Disposable? = null
    /**
     * Filtered certificates bound to the adapter and also sent whole to the detail screen, so
     * adapter positions must match its indexes.
     */
    private val certificateList = ArrayList<HistoryData>()
    private var userData: Data = Data()

    companion object {
        fun getIntent(activity: Activity) =
            Intent(
                activity,
                MyCertificatesActivity::class.java
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_certificates)
        // Read before fetchDataFromAPI because userData.id becomes the parent id of the request.
        userData = SharedPreferenceManager.getUserInfo(this)
        val title = getString(R.string.my_certificates)
        setUpActivityToolBar(title)
        fetchDataFromAPI()
    }

    private fun fetchDataFromAPI() {
        // An empty childrenList also lands here, so the no-internet message and its retry button
        // appear even when the network is up.
        if (AppAndroidUtils.isNetWorkAvailableNoMsg() && BaseFragment.childrenList.isNotEmpty()) {
            // Always uses the first entry of BaseFragment.childrenList.
            val patientRelId = BaseFragment.childrenList[0].id
            callRecordsList(userData.id, patientRelId)
        } else {
            showErrorLayout(getString(R.string.no_internet_connection))
        }
    }

    private fun callRecordsList(parentId: String, childId: String) {
        showLoader()
        // subscribeOn runs the call on the IO scheduler and observeOn delivers results on the main
        // thread, so the handlers can touch views. A 401 goes to handleAuthorizationFailed, other
        // HTTP errors show the parsed message, and a failure with no response shows the generic
        // server message.
        disposableAPI = RetrofitApiClient.createService(ApiInterface::class.java)
            .callGetMedicalHistoryRecords(parentId, childId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissLoader()
                if (response.isSuccessful) {
                    setUpRecycleView(response.body())
                } else if (response.code() == 401) {
                    handleAuthorizationFailed()
                } else {
                    val error =
                        ErrorUtils.parseError(response)
                    showErrorLayout(error.message)
                }

            }, { error ->
                dismissLoader()
                showErrorLayout(getString(R.string.error_server_error_message))
            })

    }

    private fun setUpRecycleView(records: GetMedicalHistoryRecords?) {
        // A null body or a null certificates field becomes an empty list, which ends in the
        // no-data message.
        val lstRecords = records?.certificates ?: arrayListOf()
        // Keep only medical and leave certificates
        for (item in lstRecords) {
            // Matching ignores case, so "medical-certificate" is kept; any other record_type is
            // dropped.
            if (item.record_type.equals("Medical-certificate", true) ||
                item.record_type.equals("Leave-certificate", true)
            ) {
                certificateList.add(item)
            }
        }
        if (certificateList.isNotEmpty()) {
            val recordListAdapter = PrescriptionListAdapter(certificateList, this, this)
            findViewById<RecyclerView>(R.id.recyclerViewCertificate)?.adapter = recordListAdapter
            hideErrorLayout()
        } else {
            showErrorLayout(getString(R.string.no_data_available))
        }
    }

    /**
     * The listener is typed Any?, so the cast assumes the adapter passes a Pair of position and
     * record; any other value throws ClassCastException.
     */
    override fun onListItemClick(item: Any?) {
        onListItemClick(
            item as Pair<Int, HistoryData>
        )
    }

    fun onListItemClick(item: Pair<Int, HistoryData>) {
        openMedicalHistoryDetailActivity(item.first)
    }

    private fun openMedicalHistoryDetailActivity(position: Int) {
        startActivityForResult(
            MedicalHistoryDetailActivity.getIntent(
                this,
                "0",
                position,
                certificateList,
                true
            ), 29
        )
    }

    private fun showErrorLayout(messages: String?) {
        findViewById<RecyclerView>(R.id.recyclerViewCertificate)?.visibility = View.GONE
        findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewNoData)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewNoData)?.text = messages
        // Retry is offered only when the message equals the no-internet text, compared by string
        // content; server and no-data messages hide it.
        if (messages == getString(R.string.no_internet_connection)) {
            findViewById<TextView>(R.id.textViewRetry)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.textViewRetry)?.visibility = View.GONE
        }
        // The listener is set on every call, even while the button is hidden.
        findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener { fetchDataFromAPI() }
    }

    private fun hideErrorLayout() {
        findViewById<RecyclerView>(R.id.recyclerViewCertificate)?.visibility = View.VISIBLE
        findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
    }

    override fun onStop() {
        super.onStop()
        dismissLoader()
        // Disposing stops the callbacks from touching views after the activity stops; nothing
        // restarts the request in onStart.
        disposableAPI?.dispose()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }

}
