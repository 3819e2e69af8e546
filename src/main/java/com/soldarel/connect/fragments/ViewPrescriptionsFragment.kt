/*
 * Fetches the medical history records of one child for the logged-in user and lists only those of
 * the prescription type. The user comes from SharedPreferenceManager in onCreate and the child
 * from the "MODEL" argument in onViewCreated. The fetch starts in onActivityCreated, after both
 * are set. The response is filtered into prescriptionList, which backs PrescriptionListAdapter,
 * and tapping a row opens MedicalHistoryDetailActivity with that same list and the tapped
 * position. Failures and empty results share one error layout, whose retry link repeats the whole
 * fetch.
 */
package com.soldarel.connect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R
import com.soldarel.connect.activity.MedicalHistoryDetailActivity
import com.soldarel.connect.adapters.PrescriptionListAdapter
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.dashboard.Children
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

class ViewPrescriptionsFragment : BaseFragment(), OnListItemClickListener<Pair<Int, HistoryData>> {

    /**
     * Pending records request, disposed in onDestroyView.
     */
    private var disposableAPI: Disposable? = null
    /**
     * Rebuilt on each successful load and shared by the adapter and the detail screen, so
     * positions count within this filtered list.
     */
    private val prescriptionList = ArrayList<HistoryData>()
    /**
     * An empty Children until onViewCreated reads the argument; its id is sent as the child id.
     */
    private var patient = Children()
    /**
     * Read in onCreate; its id is sent as the parent id and decides whether a request is made at
     * all.
     */
    private var userData = Data()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userData = SharedPreferenceManager.getUserInfo(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_view_prescriptions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        patient = arguments?.getParcelable<Children>("MODEL") ?: Children()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        fetchPrescriptionData()
    }

    private fun fetchPrescriptionData() {
        if (AppAndroidUtils.isNetWorkAvailableNoMsg()) {
            // A missing parent id skips the request and shows the no-prescription text rather than
            // an error, with retry hidden.
            if (!userData.id.isNullOrEmpty()) {
                callRecordsList(userData.id, patient.id)

            } else showErrorLayout(getString(R.string.no_prescription_recorded))
        } else showErrorLayout(getString(R.string.no_internet_connection))
    }

    private fun callRecordsList(parentId: String?, childId: String?) {
        showLoader()

        // The request runs on the io scheduler and the response is handled on the main thread,
        // where the views are changed.
        disposableAPI = RetrofitApiClient
            .createService(ApiInterface::class.java)
            .callGetMedicalHistoryRecords(parentId, childId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissLoader()
                if (response.isSuccessful)
                    setUpRecycleView(response.body())
                else if (response.code() == 401) {
                    handleAuthorizationFailed()
                } else {
                    // Any other failing code shows the server's parsed message inside the layout
                    // instead of a dialog, with retry hidden.
                    showErrorLayout(ErrorUtils.parseError(response).message)
                }

            }, { _ ->
                dismissLoader()
                // A thrown error, such as a lost connection during the request, shows the generic
                // server error text.
                showErrorLayout(getString(R.string.error_server_error_message))
            })
    }


    private fun setUpRecycleView(body: GetMedicalHistoryRecords?) {

        val data = body?.data ?: ArrayList()

        // a repeated load must not append the same records again
        prescriptionList.clear()
        for (oneData in data)
            // The match ignores case, so "prescription" and "PRESCRIPTION" are kept and every
            // other record type is dropped.
            if (oneData.record_type.equals("Prescription", true))
                prescriptionList.add(oneData)

        if (prescriptionList.isNotEmpty()) {
            val adapter = activity?.let {
                PrescriptionListAdapter(
                    prescriptionList,
                    it, this
                )
            }
            requireView().findViewById<RecyclerView>(R.id.recyclerViewMyPrescriptions)?.adapter =
                adapter
            hideErrorLayout()

        } else showErrorLayout(getString(R.string.no_prescription_recorded))


    }

    override fun onListItemClick(item: Pair<Int, HistoryData>) {

        // Only the position from the pair is used; the HistoryData half is ignored, and the detail
        // screen gets the position together with the whole list.
        openMedicalHistoryDetailActivity(item.first)
    }


    private fun openMedicalHistoryDetailActivity(position: Int) {
        val intent =
            activity?.let {
                MedicalHistoryDetailActivity.getIntent(
                    it,
                    "0",
                    position, prescriptionList, false
                )
            }
        startActivity(intent)
    }


    private fun showErrorLayout(messages: String?) {
        requireView().findViewById<RecyclerView>(R.id.recyclerViewMyPrescriptions)?.visibility =
            View.GONE
        requireView().findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewNoData)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewNoData)?.text = messages
        // Retry shows only when the text equals the no-internet string, so a server error message
        // or the empty text hides it.
        if (messages == getString(R.string.no_internet_connection))
            requireView().findViewById<TextView>(R.id.textViewRetry)?.visibility = View.VISIBLE
        else requireView().findViewById<TextView>(R.id.textViewRetry)?.visibility = View.GONE
        // The listener is set on every call whatever the visibility; a click reruns the full
        // fetch, starting with the network check.
        requireView().findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener {
            fetchPrescriptionData()
        }

    }


    private fun hideErrorLayout() {
        requireView().findViewById<RecyclerView>(R.id.recyclerViewMyPrescriptions)?.visibility =
            View.VISIBLE
        requireView().findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
    }


    override fun onDestroyView() {
        super.onDestroyView()
        dismissLoader()
        // A request still in flight when the view goes is dropped, and its result never reaches
        // the views; a new view fetches again.
        disposableAPI?.dispose()
    }


}
