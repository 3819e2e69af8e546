/*
 * Shows only the medical and leave certificates from a record list passed in the arguments, laid
 * out as a grid. The full list is read in onViewCreated and filtered into certificateList in
 * onActivityCreated. A tap opens the detail screen with the filtered list and the tapped position.
 */
package com.soldarel.connect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.soldarel.connect.R
import com.soldarel.connect.activity.MedicalHistoryDetailActivity
import com.soldarel.connect.adapters.PrescriptionListAdapter
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.medicalHistory.HistoryData
import com.soldarel.connect.util.AppAndroidUtils
import kotlinx.android.synthetic.main.fragment_certificate.*

class CertificateFragment : BaseFragment(), OnListItemClickListener<Pair<Int, HistoryData>> {
    // Filtered subset bound to the adapter; the positions that clicks report index into this list,
    // not into data.
    private val certificateList = arrayListOf<HistoryData>()
    private var data : ArrayList<HistoryData> = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_certificate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument leaves an empty list, which leads to the error text being shown.
        data = arguments?.getParcelableArrayList("MODEL_LIST") ?: arrayListOf()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        // The view can be made again on this instance; the list is rebuilt, not appended to.
        certificateList.clear()
        for (item in data) {
            // Matching ignores case, so "medical-CERTIFICATE" counts; any other record type is
            // dropped.
            if(item.record_type.equals("Medical-certificate", true) || item.record_type.equals(
                    "Leave-certificate", true)){
                certificateList.add(item)
            }
        }
        if (certificateList.isEmpty()) {
            textViewError?.visibility = View.VISIBLE
            recyclerViewCertificate?.visibility = View.GONE
        } else {
            textViewError?.visibility = View.GONE
            recyclerViewCertificate?.visibility = View.VISIBLE
            recyclerViewCertificate?.layoutManager = activity?.let {
                // AppAndroidUtils computes the column count for the current activity.
                val numberOfColumns: Int = AppAndroidUtils.calculateNoOfColumns(it)
                GridLayoutManager(it, numberOfColumns, GridLayoutManager.VERTICAL, false)
            }
            // The fragment itself is the click listener, so taps arrive at onListItemClick.
            val recyclerAdapter = activity?.let { PrescriptionListAdapter(certificateList, it, this) }
            recyclerViewCertificate?.adapter = recyclerAdapter
        }
    }


    override fun onListItemClick(item: Pair<Int, HistoryData>) {
        // The first value of the pair is the position within certificateList.
        openMedicalHistoryDetailActivity(item.first)
    }

    private fun openMedicalHistoryDetailActivity(position: Int) {
        startActivityForResult(activity?.let {
            // The filtered list is passed along, so the position matches the list the user tapped;
            // 29 is the request code for the result.
            MedicalHistoryDetailActivity.getIntent(it,"0", position, certificateList,true)
        }, 29)
    }
}
