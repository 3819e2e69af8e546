/*
 * Lists entries whose record_type is "Record" for the first child in BaseFragment.childrenList,
 * sharing PrescriptionListAdapter and the error layout with the prescriptions screen.
 * fetchDataFromAPI checks the network and children, then callRecordsList fetches medical history
 * off the main thread and setUpRecycleView filters and binds the result. Tapping an entry opens
 * MedicalHistoryDetailActivity for a result under REQ_RECORDS. When that screen returns, the list
 * is cleared and fetched again. The subscription is disposed in onStop.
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

class MyRecordsActivity : BaseActivity(), OnListItemClickListener<Pair<Int, HistoryData>> {

    /**
     * Filled from SharedPreferenceManager in onCreate; its id is the parent ID sent to the API.
     */
    private var userData = Data()
    /**
     * Backs the adapter and is passed whole to the detail screen. It must be cleared before a
     * reload, because setUpRecycleView only appends.
     */
    private var recordsList: ArrayList<HistoryData> = ArrayList()
    private var disposableAPI: Disposable? = null

    companion object {
        fun getIntent(activity: Activity): Intent {
            return Intent(activity, MyRecordsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_records)
        userData = SharedPreferenceManager.getUserInfo(this)
        setUpActivityToolBar(getString(R.string.my_records))
        fetchDataFromAPI()
    }

    private fun fetchDataFromAPI() {
        // Requires connectivity and a non-empty childrenList; only childrenList[0] is queried, and
        // an empty list shows the no-internet message.
        if (AppAndroidUtils.isNetWorkAvailableNoMsg() && BaseFragment.childrenList.isNotEmpty()) {
            callRecordsList(userData.id, BaseFragment.childrenList[0].id)
        } else {
            showErrorLayout(getString(R.string.no_internet_connection))
        }
    }

    private fun callRecordsList(parentID: String?, childID: String?) {
        // The loader is dismissed in both subscribe branches.
        showLoader()
        val apiInterface = RetrofitApiClient.createService(ApiInterface::class.java)
        // The request runs on Schedulers.io(), and the response is observed on the main thread so
        // the RecyclerView can be updated.
        disposableAPI =
            apiInterface.callGetMedicalHistoryRecords(parentID, childID).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribeOn(Schedulers.io()).subscribe({
                dismissLoader()
                if (it.isSuccessful) {
                    setUpRecycleView(it.body())
                } else {
                    // A 401 is routed to handleAuthorizationFailed. Other non-2xx codes are parsed
                    // by ErrorUtils into a message for the error layout.
                    if (it.code() == 401) {
                        handleAuthorizationFailed()
                    } else {
                        val errorResponse = ErrorUtils.parseError(it)
                        showErrorLayout(errorResponse.message)
                    }
                }
            }, {
                // Network exceptions show the server error text, with retry hidden because it is
                // not the no-internet string.
                dismissLoader()
                showErrorLayout(getString(R.string.error_server_error_message))
            })
    }

    private fun setUpRecycleView(body: GetMedicalHistoryRecords?) {
        // A missing body or data list loops zero times, giving the no_data_available message.
        for (record in body?.data ?: ArrayList<HistoryData>()) {
            // Case-insensitive match on "Record". For example, "record" is kept and "Prescription"
            // is dropped.
            if (record.record_type.equals("Record", true)) {
                recordsList.add(record)
            }
        }
        if (recordsList.isNotEmpty()) {
            // A fresh adapter is set on each successful load, so a reload after returning replaces
            // the old one.
            val myRecordListAdapter = PrescriptionListAdapter(recordsList, this, this)
            findViewById<RecyclerView>(R.id.recyclerViewRecords)?.adapter = myRecordListAdapter
            hideErrorLayout()
        } else {
            showErrorLayout(getString(R.string.no_data_available))
        }
    }

    override fun onListItemClick(item: Pair<Int, HistoryData>) {
        // The position alone selects the entry, because recordsList is the adapter's own list.
        openMedicalHistoryDetailActivity(item.first)
    }

    private fun openMedicalHistoryDetailActivity(position: Int) {
        // Sends the first child's id, or "" when it is null, plus true; the result comes back
        // under REQ_RECORDS.
        val intent = MedicalHistoryDetailActivity.getIntent(this, BaseFragment.childrenList[0].id ?: "", position, recordsList, true)
        startActivityForResult(intent, MedicalHistoryActivity.REQ_RECORDS)
    }

    // Reload the records when coming back from the detail screen
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked, so any return under REQ_RECORDS reloads. Clearing first keeps
        // the new fetch from appending duplicates of the old entries.
        if (requestCode == MedicalHistoryActivity.REQ_RECORDS) {
            recordsList.clear()
            fetchDataFromAPI()
        }
    }

    private fun showErrorLayout(messages: String?) {
        findViewById<RecyclerView>(R.id.recyclerViewRecords)?.visibility = View.GONE
        findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE

        findViewById<TextView>(R.id.textViewNoData)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewNoData)?.text = messages

        // An exact string match on no_internet_connection decides whether retry is visible.
        if (messages == getString(R.string.no_internet_connection)) {
            findViewById<TextView>(R.id.textViewRetry)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.textViewRetry)?.visibility = View.GONE
        }
        // Re-registered on each error display; tapping it repeats the network and children checks.
        findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener {
            fetchDataFromAPI()
        }

    }

    private fun hideErrorLayout() {
        // Reverses showErrorLayout once filtered records exist.
        findViewById<RecyclerView>(R.id.recyclerViewRecords)?.visibility = View.VISIBLE
        findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
    }

    override fun onStop() {
        super.onStop()
        // Cancels an in-flight request so its callbacks do not touch views after the stop.
        dismissLoader()
        disposableAPI?.dispose()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }
}
