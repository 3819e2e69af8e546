/*
 * Loads a list of handouts from the network and opens a tapped handout's link in a web view.
 * onCreate sets the layout and toolbar, then fetchHandoutData checks connectivity and either calls
 * the API or shows the error layout. The response is routed to setUpDataWithView, showErrorLayout,
 * a toast, or handleAuthorizationFailed. The subscription is kept in a field so onStop can dispose
 * of it, and the retry label in the error layout calls fetchHandoutData again.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.soldarel.connect.R
import com.soldarel.connect.adapters.DashboardHandoutAdapter
import com.soldarel.connect.adapters.OnHandoutClickListener
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.handouts.HandoutData
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_discover.*

class DiscoverActivity : BaseActivity(), OnHandoutClickListener {

    // Holds the in-flight handouts request so onStop can cancel it; each call, including a retry,
    // overwrites it.
    private var disposableHandouts: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover)
        val title = getString(R.string.title_discover)
        setUpActivityToolBar(title)
        fetchHandoutData()
    }

    private fun fetchHandoutData() {
        if (AppAndroidUtils.isNetWorkAvailableNoMsg())
            callHandoutsApi()
        else
            showErrorLayout(getString(R.string.no_internet_connection))
    }

    // A null list and an empty list both get the no-data message; otherwise a new adapter is built
    // with this activity as its click listener.
    private fun setUpDataWithView(mHandoutList: List<HandoutData>?) {

        if (mHandoutList.isNullOrEmpty()) {
            showErrorLayout(getString(R.string.no_data_available))
        } else {
            val adapter = DashboardHandoutAdapter(mHandoutList, this)
            recyclerViewHandouts?.adapter = adapter
            recyclerViewHandouts?.visibility = View.VISIBLE
            layoutNoInternet?.visibility = View.GONE
        }
    }

    private fun callHandoutsApi() {
        showLoader()
        // subscribeOn puts the request on the io scheduler, and observeOn delivers both callbacks
        // on the main thread so they can touch views.
        disposableHandouts = RetrofitApiClient.createService(ApiInterface::class.java)
            .callPreLoginHandouts()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ responseData ->
                dismissLoader()
                if (responseData.isSuccessful) {
                    // Only a non-null empty list matches here; a null body or null result goes to
                    // the else branch, where setUpDataWithView(null) shows the same no-data
                    // message.
                    if (responseData.body()?.result != null && responseData.body()?.result.isNullOrEmpty()) {
                        showErrorLayout(getString(R.string.no_data_available))
                    } else {
                        recyclerViewHandouts?.visibility = View.VISIBLE
                        layoutNoInternet.visibility = View.GONE
                        setUpDataWithView(responseData.body()?.result)
                    }
                } else {
                    // Any error code other than 401 is parsed into a toast, and the current layout
                    // stays as it is.
                    if (responseData.code() == 401) {
                        handleAuthorizationFailed()
                    } else {
                        val error = ErrorUtils.parseError(responseData)
                        showToast(error.message)
                    }
                }
            }, {
                // Failures that produce no HTTP response end here, as a dialog instead of the
                // error layout.
                dismissLoader()
                showErrorDialog()
            })
    }

    private fun showErrorLayout(messages: String?) {
        recyclerViewHandouts?.visibility = View.GONE
        layoutNoInternet?.visibility = View.VISIBLE
        textViewNoData?.visibility = View.VISIBLE
        textViewNoData?.text = messages
        // Retry is shown only when the message text equals the no-internet string, so any other
        // message hides it.
        if (messages == getString(R.string.no_internet_connection)) {
            textViewRetry?.visibility = View.VISIBLE
        } else {
            textViewRetry?.visibility = View.GONE
        }
        // Setting the listener again on each call replaces the earlier one.
        textViewRetry?.setOnClickListener {
            fetchHandoutData()
        }
    }

    override fun onHandoutClick(item: HandoutData) {
        // A missing link or name becomes an empty string before being passed to WebViewActivity.
        val shareLink = item.shareable_link ?: ""
        val name = item.name ?: ""
        this@DiscoverActivity.startActivity(
            WebViewActivity.getIntent(
                this@DiscoverActivity,
                shareLink,
                name
            )
        )
    }

    companion object {
        fun getIntent(activity: Activity): Intent {
            return Intent(activity, DiscoverActivity::class.java)
        }
    }

    override fun onStop() {
        super.onStop()
        // Disposing drops a pending response, so its callback and its own dismissLoader never run;
        // the loader is dismissed here instead.
        disposableHandouts?.dispose()
        dismissLoader()
    }
}
