/*
 * Lists the family members from the shared BaseFragment.childrenList whose aadhaar_no is not
 * "Empty", and on a row tap opens the screen chosen by the type extra for that member, then closes
 * itself. The list extra is read into childrenList but replaced at once by the filtered list, so
 * clicks always index the rows that are shown. "VITALS" and "LAB_TEST" open MedicalHistoryActivity
 * with 2 and 3 and the member, while "UPLOAD_RECORD" opens AddRecordsActivity with the member's
 * id.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.soldarel.connect.R
import com.soldarel.connect.adapters.DoctorWithChildListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.dashboard.Children

import kotlinx.android.synthetic.main.activity_select_patient_list.*

class SelectPatientListActivity : BaseActivity(), OnListItemClickListener<Int> {


    private var childrenList: ArrayList<Children>? = ArrayList()
    private var type = ""
    // Request code for the MedicalHistoryActivity launches; uploads use
    // MedicalHistoryActivity.REQ_RECORDS instead.
    private val reqCodeUpdateScreen = 101

    companion object {
        fun getIntent(activity: Activity?, childrenList: ArrayList<Children>?, type: String): Intent {
            val intent = Intent(activity, SelectPatientListActivity::class.java)
            intent.putParcelableArrayListExtra("MODEL", childrenList)
            intent.putExtra("type", type)
            return intent

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_patient_list)
        setUpActivityToolBar(getString(R.string.select_a_family_member))
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        startFwdAnimation(this)
        // This field comes from the intent and may be null; it is replaced below by the list the
        // rows show, since the click handler reads positions from it.
        childrenList = intent?.getParcelableArrayListExtra("MODEL")
        // A missing type becomes "", which matches no branch in onListItemClick.
        type = intent?.extras?.getString("type").orEmpty()
        // show only patients whose aadhaar_no is not "Empty"
        val childrenList = ArrayList<Children>()
        for (child in BaseFragment.childrenList) {
            // The test is an exact, case-sensitive match, so a member whose aadhaar_no is null or
            // "empty" is still kept.
            when (child.aadhaar_no != "Empty") {
                true -> childrenList.add(child)
                else -> {}
            }
        }
        this.childrenList = childrenList
        // With nothing to show, the no-data layout appears and the retry link is hidden.
        if (childrenList.isEmpty()) {
            recyclerViewChildrenList.visibility = View.GONE
            layoutNoInternet.visibility = View.VISIBLE
            textViewNoData?.visibility = View.VISIBLE
            textViewRetry?.visibility = View.GONE
        } else {
            recyclerViewChildrenList.layoutManager = LinearLayoutManager(this)
            val mAdapter = DoctorWithChildListAdapter(childrenList, this)
            recyclerViewChildrenList.adapter = mAdapter
            recyclerViewChildrenList.visibility = View.VISIBLE
            layoutNoInternet.visibility = View.GONE
        }
    }

    override fun onListItemClick(item: Int) {
        when (type) {
            "VITALS" -> {
                // item is a position in the filtered list built in setUpDataWithView, the same
                // list the adapter shows.
                val child = childrenList?.get(item)
                startActivityForResult(MedicalHistoryActivity.getIntent(
                    this,
                    2,
                    child), reqCodeUpdateScreen)
            }
            "LAB_TEST" -> {
                val child = childrenList?.get(item)
                startActivityForResult(MedicalHistoryActivity.getIntent(
                    this,
                    3,
                    child), reqCodeUpdateScreen)
            }
            "UPLOAD_RECORD" -> {
                val id = childrenList?.get(item)?.id
                startActivityForResult(
                    AddRecordsActivity.getIntent(this, id),
                    MedicalHistoryActivity.REQ_RECORDS
                )
            }

        }
        overridePendingTransition(R.anim.slide_up_info, R.anim.slide_up)
        // The picker is finished even when type matches no branch, so an unknown type just closes
        // the screen.
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }
}
