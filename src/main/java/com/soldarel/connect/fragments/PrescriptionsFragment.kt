/*
 * Shows, in a grid, only those history records passed under "MODEL_LIST" whose record_type equals
 * "Prescription" in any letter case, or an error text when none match. onViewCreated filters the
 * argument into prescriptionList. The adapter and the tap handler share that list, and a tap opens
 * MedicalHistoryDetailActivity with it.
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
import kotlinx.android.synthetic.main.fragment_prescriptions.*

/**
 * The prescriptions among a patient's history records (argument "MODEL_LIST"), in a grid; a tap opens the viewer.
 */
class PrescriptionsFragment : BaseFragment(), OnListItemClickListener<Pair<Int, HistoryData>> {
    // Owned by this fragment and refilled on each view creation; the same list object backs the
    // adapter and is passed to the detail intent.
    private val prescriptionList = arrayListOf<HistoryData>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_prescriptions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing bundle or key gives an empty list, which ends in the error branch.
        val data: ArrayList<HistoryData> = arguments?.getParcelableArrayList("MODEL_LIST") ?: arrayListOf()
        // Cleared first because the field outlives the view: onViewCreated runs again when the
        // view is recreated, and without this the records would be added twice.
        prescriptionList.clear()
        prescriptionList.addAll(data.filter { it.record_type.equals("Prescription", true) })
        if (prescriptionList.isEmpty()) {
            textViewError.visibility = View.VISIBLE
            recyclerViewPrescriptions.visibility = View.GONE
        } else {
            textViewError.visibility = View.GONE
            recyclerViewPrescriptions.visibility = View.VISIBLE
            // The layout manager and adapter are set only when there is something to show.
            recyclerViewPrescriptions.layoutManager =
                GridLayoutManager(requireActivity(), AppAndroidUtils.calculateNoOfColumns(requireActivity()))
            recyclerViewPrescriptions.adapter = PrescriptionListAdapter(prescriptionList, requireActivity(), this)
        }
    }

    override fun onListItemClick(item: Pair<Int, HistoryData>) {
        // The list sent is the filtered one, the same list the adapter shows, not the full
        // argument list; "0" and false are passed as they stand.
        startActivity(MedicalHistoryDetailActivity.getIntent(requireActivity(), "0", item.first, prescriptionList, false))
    }
}
