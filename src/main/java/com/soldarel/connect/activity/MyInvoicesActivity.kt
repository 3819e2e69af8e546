/*
 * Shows the logged-in user's invoices for the first entry of BaseFragment.childrenList and opens a
 * detail screen on tap. onCreate reads stored user data, sets the toolbar and starts
 * fetchDataFromAPI, which either calls callInvoicesList or shows the error layout. The RxJava
 * request runs on the IO scheduler and reports on the main thread to setUpRecycleView or
 * showErrorLayout. invoiceList is replaced, not appended, on each successful response, and the
 * same list object goes to the adapter and, with the tapped position, to InvoiceDetailActivity.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R
import com.soldarel.connect.adapters.InvoicesListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.medicalHistory.GetMedicalHistoryInvoice
import com.soldarel.connect.model.medicalHistory.Invoice
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MyInvoicesActivity : BaseActivity(), OnListItemClickListener<Any?> {

    /**
     * Only the latest request is kept; onStop disposes it.
     */
    private var disposableAPI: Disposable? = null
    private var invoiceList = ArrayList<Invoice>()
    /**
     * Replaced in onCreate by the stored user; its id is the parent id of the request.
     */
    private var userData = Data()

    companion object {
        fun getIntent(activity: Activity) =
            Intent(
                activity,
                MyInvoicesActivity::class.java
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_invoices)
        userData = SharedPreferenceManager.getUserInfo(this)
        val title = getString(R.string.my_invoices)
        setUpActivityToolBar(title)
        fetchDataFromAPI()
    }

    private fun fetchDataFromAPI() {
        // An empty childrenList also lands in the no-internet branch, which shows the retry
        // button.
        if (AppAndroidUtils.isNetWorkAvailableNoMsg() && BaseFragment.childrenList.isNotEmpty()) {
            // Always uses the first entry of BaseFragment.childrenList.
            val patientRelId = BaseFragment.childrenList[0].id
            callInvoicesList(userData.id, patientRelId)
        } else {
            showErrorLayout(getString(R.string.no_internet_connection))
        }
    }

    private fun callInvoicesList(parentId: String, childId: String) {
        showLoader()
        // Success binds the body, a 401 calls handleAuthorizationFailed, and other codes show the
        // message parsed by ErrorUtils; the error lambda covers failures with no response, such as
        // I/O errors, and shows the generic server message.
        disposableAPI = RetrofitApiClient.createService(ApiInterface::class.java)
            .callGetMedicalHistoryInvoice(parentId, childId)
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

    private fun setUpRecycleView(invoices: GetMedicalHistoryInvoice?) {
        // A null body or null data yields an empty list and the no-data message; a body whose data
        // holds 3 invoices binds 3 rows.
        invoiceList = invoices?.data ?: arrayListOf()
        if (invoiceList.isNotEmpty()) {
            val adapterInvoice = InvoicesListAdapter(invoiceList, this, this)
            findViewById<RecyclerView>(R.id.recyclerViewInvoices)?.adapter = adapterInvoice
            hideErrorLayout()
        } else {
            showErrorLayout(getString(R.string.no_data_available))
        }
    }

    /**
     * The cast assumes the adapter sends a Pair of position and invoice; only the position is
     * used.
     */
    override fun onListItemClick(item: Any?) {
        onListItemClick(
            item as Pair<Int, Invoice>
        )
    }

    fun onListItemClick(item: Pair<Int, Invoice>) {
        openInvoiceDetailActivity(item.first)
    }

    /**
     * The position indexes invoiceList, so the adapter's order must match the list it was given.
     */
    private fun openInvoiceDetailActivity(position: Int) {
        startActivity(
            InvoiceDetailActivity.getIntent(
                this,
                position, invoiceList
            )
        )
    }

    private fun showErrorLayout(messages: String?) {
        findViewById<RecyclerView>(R.id.recyclerViewInvoices)?.visibility = View.GONE
        findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewNoData)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewNoData)?.text = messages
        // Only the no-internet text shows retry; server and no-data messages hide it, so no retry
        // is offered for them.
        if (messages == getString(R.string.no_internet_connection)) {
            findViewById<TextView>(R.id.textViewRetry)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.textViewRetry)?.visibility = View.GONE
        }
        findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener { fetchDataFromAPI() }
    }

    private fun hideErrorLayout() {
        findViewById<RecyclerView>(R.id.recyclerViewInvoices)?.visibility = View.VISIBLE
        findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
    }

    /**
     * dismissLoader runs here because disposing stops the subscribe callbacks that would otherwise
     * dismiss it.
     */
    override fun onStop() {
        super.onStop()
        dismissLoader()
        disposableAPI?.dispose()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }

}
