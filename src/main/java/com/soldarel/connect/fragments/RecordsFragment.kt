/*
 * Shows, in a grid, the history records passed under "MODEL_LIST" whose record_type equals
 * "Record" in any case, or an error text when none match, plus an optional add button. When the
 * host activity is MedicalHistoryActivity, both adding a record and opening one are started from
 * that activity with REQ_RECORDS, so its result handling receives them. In any other host the add
 * button is hidden, and a tap opens the detail screen with a plain startActivity and no result.
 */
package com.soldarel.connect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.soldarel.connect.R
import com.soldarel.connect.activity.AddRecordsActivity
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.activity.MedicalHistoryDetailActivity
import com.soldarel.connect.adapters.PrescriptionListAdapter
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.medicalHistory.HistoryData
import com.soldarel.connect.util.AppAndroidUtils
import kotlinx.android.synthetic.main.fragment_records.*

/**
 * The uploaded records among a patient's history records (argument "MODEL_LIST"). "tab_type" true hides the add
 * button. Inside the patient hub, adding or deleting a record is started through the hub, which reloads the tab.
 */
class RecordsFragment : BaseFragment(), OnListItemClickListener<Pair<Int, HistoryData>> {
    // The filtered records, refilled on each view creation and shared by the adapter and the tap
    // handler.
    private val recordsList = arrayListOf<HistoryData>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_records, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing bundle defaults to true, which hides the button. A bundle without the key
        // gives false from getBoolean, so the button can still show.
        val hideAddFab = arguments?.getBoolean("tab_type") ?: true
        val data: ArrayList<HistoryData> = arguments?.getParcelableArrayList("MODEL_LIST") ?: arrayListOf()
        // Cleared first so that a recreated view does not add the records a second time.
        recordsList.clear()
        recordsList.addAll(data.filter { it.record_type.equals("Record", true) })
        if (recordsList.isEmpty()) {
            textViewError.visibility = View.VISIBLE
            recyclerViewRecords.visibility = View.GONE
        } else {
            textViewError.visibility = View.GONE
            recyclerViewRecords.visibility = View.VISIBLE
            recyclerViewRecords.layoutManager =
                GridLayoutManager(requireActivity(), AppAndroidUtils.calculateNoOfColumns(requireActivity()))
            recyclerViewRecords.adapter = PrescriptionListAdapter(recordsList, requireActivity(), this)
        }
        val hub = activity as? MedicalHistoryActivity
        // The button needs the hub, because its click handler starts the activity on the hub and
        // reads MedicalHistoryActivity.selectedChild.
        if (hideAddFab || hub == null) {
            fabAddRecord.visibility = View.GONE
        } else {
            fabAddRecord.visibility = View.VISIBLE
            fabAddRecord.setOnClickListener {
                // Started on the hub activity rather than on the fragment, so the result with
                // REQ_RECORDS reaches the hub's onActivityResult.
                hub.startActivityForResult(
                    AddRecordsActivity.getIntent(hub, MedicalHistoryActivity.selectedChild.id),
                    MedicalHistoryActivity.REQ_RECORDS)
                AppAndroidUtils.startFwdAnimation(hub)
            }
        }
    }

    override fun onListItemClick(item: Pair<Int, HistoryData>) {
        val hub = activity as? MedicalHistoryActivity
        if (hub != null) {
            // Inside the hub, the call passes the selected member's id (empty when it is null) and
            // true, and awaits a result with REQ_RECORDS. Elsewhere it passes "0" and false and
            // awaits no result.
            hub.startActivityForResult(
                MedicalHistoryDetailActivity.getIntent(hub, MedicalHistoryActivity.selectedChild.id ?: "", item.first, recordsList, true),
                MedicalHistoryActivity.REQ_RECORDS)
        } else {
            startActivity(MedicalHistoryDetailActivity.getIntent(requireActivity(), "0", item.first, recordsList, false))
        }
    }
}
