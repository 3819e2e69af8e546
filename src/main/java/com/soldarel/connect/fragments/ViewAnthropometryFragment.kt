/*
 * Shows a list of anthropometry records passed in through the fragment's arguments and lets the
 * user edit or delete single entries. The records and a type string are read once in
 * onActivityCreated and handed to UploadGraphHeightWeightAdapter, which calls back into
 * onEditClick and onDeleteClick. An edit opens EditAnthropometryActivity for a result, and a
 * delete goes to the server through a Retrofit call run with RxJava. Both paths end by asking the
 * hosting ViewAnthropometryActivity to fetch its details again. The list held here is never
 * changed, so fresh data has to come back through the host.
 */
package com.soldarel.connect.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R
import com.soldarel.connect.activity.EditAnthropometryActivity
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.activity.ViewAnthropometryActivity
import com.soldarel.connect.adapters.OnUploadHeightWeightItemClickListener
import com.soldarel.connect.adapters.UploadGraphHeightWeightAdapter
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.model.graph.Anthropometry
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ViewAnthropometryFragment : BaseFragment(), OnUploadHeightWeightItemClickListener {

    /**
     * Holds the pending delete request so onStop can dispose it; each new delete overwrites the
     * reference.
     */
    private var disposableUploadWeightHeight: Disposable? = null
    /**
     * Host activity, used to reload the records after an edit returns or a delete succeeds.
     */
    private var mActivity: ViewAnthropometryActivity? = null
    /**
     * Starts empty and stays empty when the arguments lack "MODEL_LIST", which leads to the
     * no-data message.
     */
    private var anthroList: ArrayList<Anthropometry> = ArrayList()
    /**
     * Passed unchanged to the adapter; it is an empty string when the "type" argument is missing.
     */
    private var type: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The as cast throws if the host is missing or of another class, so this fragment only
        // works inside ViewAnthropometryActivity.
        mActivity = getActivity() as ViewAnthropometryActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_view_anthropometry, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no arguments both fields keep their defaults, so the list is empty and the no-data
        // text is shown.
        arguments?.let {
            anthroList = it.getParcelableArrayList<Anthropometry>("MODEL_LIST") ?: ArrayList()
            type = it.getString("type") ?: ""
        }

        setUpRecycleView()
    }

    private fun setUpRecycleView() {
        // An empty list never gets an adapter; the error layout is reused to show the no-data
        // text, with retry hidden.
        if (anthroList.isNotEmpty()) {
            val adapter = UploadGraphHeightWeightAdapter(
                anthroList,
                type, this
            )
            requireView().findViewById<RecyclerView>(R.id.recyclerViewRecords)?.adapter = adapter
            hideErrorLayout()

        } else showErrorLayout(getString(R.string.no_data_available))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches the request code passed to startActivityForResult in onEditClick, so coming back
        // from the edit screen makes the host reload.
        if (requestCode == 1239)    //Edit Anthro
            mActivity?.fetchAnthroDetails()
    }

    override fun onEditClick(anthropometry: Anthropometry) {
        // Only records whose role equals "parent" ignoring case open the editor, so "Parent" and
        // "PARENT" both pass; taps on any other or empty role do nothing.
        if (!TextUtils.isEmpty(anthropometry.recorded_by_role) && anthropometry.recorded_by_role?.toLowerCase() == "parent") {   //Parent
            startActivityForResult(
                EditAnthropometryActivity.getIntent(activity, anthropometry),
                1239
            )
            // Called right after starting the activity so the forward transition applies to the
            // screen just opened.
            AppAndroidUtils.startFwdAnimation(activity)
        }
    }

    override fun onDeleteClick(anthropometry: Anthropometry) {
        // Without a network the confirm dialog never opens and the no-internet dialog is shown
        // instead.
        if (AppAndroidUtils.isNetWorkAvailableNoMsg()) {
            activity?.let {
                AppAndroidUtils.openAlertDialog(
                    it,
                    getString(R.string.popup_delete_record_title),
                    getString(R.string.popup_delete_record_msg),
                    object : AppAndroidUtils.Companion.OnAlertDialogSelectListener {
                        override fun onPositiveButtonClick() {
                            // The request starts only on confirm; the child id falls back to an
                            // empty string when the selected child has none.
                            callDeleteUploadWeightHeightApi(
                                MedicalHistoryActivity.getSelectedChild().id ?: "",
                                anthropometry.id!!
                            )
                        }

                    })
            }
        } else showNoInternetDialog()
    }

    private fun callDeleteUploadWeightHeightApi(childId: String, anthropometricId: String) {
        showLoader()
        // The call runs on the io scheduler and the response is handled on the main thread, where
        // the loader, toast and dialogs are updated.
        disposableUploadWeightHeight = RetrofitApiClient
            .createService(ApiInterface::class.java).callDeleteUploadWeightHeight(
                childId,
                anthropometricId
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissLoader()
                // On success the host refetches instead of the row being removed here, since
                // anthroList came from the arguments and is not updated.
                if (response.isSuccessful) {
                    showToast(response.body()?.message)
                    mActivity?.fetchAnthroDetails()

                } else if (response.code() == 401) {
                    // A 401 goes to the shared authorization handling; any other code shows the
                    // message parsed from the error body.
                    handleAuthorizationFailed()
                } else {
                    showAPIErrorDialog(ErrorUtils.parseError(response).message!!)
                }
            }, { _ ->
                dismissLoader()
                // A thrown error, such as a lost connection, lands here and shows a generic error
                // dialog.
                showErrorDialog()
            })
    }


    /**
     * Hides the list and shows the shared no-data area with the given text; retry stays hidden
     * because this screen has no reload of its own.
     */
    private fun showErrorLayout(messages: String?) {
        requireView().findViewById<RecyclerView>(R.id.recyclerViewRecords)?.visibility = View.GONE
        requireView().findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewNoData)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewNoData)?.text = messages
        requireView().findViewById<TextView>(R.id.textViewRetry)?.visibility = View.GONE
    }


    private fun hideErrorLayout() {
        requireView().findViewById<RecyclerView>(R.id.recyclerViewRecords)?.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
    }

    override fun onStop() {
        super.onStop()
        // Disposing drops a pending delete response, so no toast, dialog or refetch runs after the
        // fragment stops; the loader is closed either way.
        disposableUploadWeightHeight?.dispose()
        dismissLoader()
    }
}
