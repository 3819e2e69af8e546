/*
 * Lists family members from the shared BaseFragment.childrenList without any network request and
 * routes item taps to a detail or QR screen. setUpDataWithView builds a filtered list, binds
 * MyFamilyAdapter and toggles the merge button and the empty-state layout. onCreate calls it and
 * then, if the network is down, overrides that layout with the no-internet message and a retry
 * that rebuilds the list. The merge button passes the unfiltered childrenList to
 * MergeFamilyMemberActivity.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R
import com.soldarel.connect.adapters.MyFamilyAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickTypeListener
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.util.AppAndroidUtils

class MyFamilyActivity : BaseActivity(), OnListItemClickTypeListener<Children> {

    companion object {
        fun getIntent(activity: Activity) = Intent(activity, MyFamilyActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_family)

        setUpActivityToolBar(getString(R.string.menu_my_family))
        setUpDataWithView()
        // Runs after setUpDataWithView so the no-internet layout replaces the state it set; the
        // list itself stays visible if it had members.
        if (!AppAndroidUtils.isNetWorkAvailable()) {
            findViewById<View>(R.id.layoutNoInternet).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textViewNoData)?.text = getString(R.string.no_internet_connection)
            findViewById<TextView>(R.id.textViewRetry)?.visibility = View.VISIBLE
            // Retry only rebuilds the list; the layout is hidden again only if the filtered list
            // is non-empty.
            findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener {
                AppAndroidUtils.hideKeyboard(this)
                setUpDataWithView()
            }
        }

        findViewById<TextView>(R.id.buttonMergePatient).setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            startActivity(MergeFamilyMemberActivity.getIntent(this, BaseFragment.childrenList))
            AppAndroidUtils.startFwdAnimation(this)
        }
    }

    private fun setUpDataWithView() {
        val familyMembers: ArrayList<Children> = arrayListOf()
        for (item in BaseFragment.childrenList) {
            // Entries whose aadhaar_no equals "Empty", compared case-sensitively, are left out of
            // the list and of the counts below.
            if (!item.aadhaar_no.equals("Empty"))
                familyMembers.add(item)
        }
        findViewById<RecyclerView>(R.id.recyclerViewChildrenList)?.layoutManager = LinearLayoutManager(this)
        val adapter = MyFamilyAdapter(familyMembers, this)
        findViewById<RecyclerView>(R.id.recyclerViewChildrenList)?.adapter = adapter
        // Merging needs at least two shown members; with one or zero the button is hidden.
        if (familyMembers.size > 1) {
            findViewById<TextView>(R.id.buttonMergePatient).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.buttonMergePatient).visibility = View.GONE
        }
        if (familyMembers.isEmpty()) {
            findViewById<View>(R.id.layoutNoInternet).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerViewChildrenList)?.visibility = View.GONE
            findViewById<TextView>(R.id.textViewNoData)?.text = getString(R.string.hint_no_family_member_found)
        } else {
            findViewById<View>(R.id.layoutNoInternet).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerViewChildrenList)?.visibility = View.VISIBLE
        }
    }

    override fun onListItemClick(item: Children, type: String) {
        // Taps do nothing while childrenList is empty, and a type other than "doctor" or "patient"
        // is ignored.
        if (BaseFragment.childrenList.size > 0) {
            if (type == "doctor") {
                // Opens the details screen for result with request code 101, sliding up instead of
                // the default transition.
                startActivityForResult(PatientDetailsActivity.getIntent(this, 1, 0, item), 101)
                overridePendingTransition(R.anim.slide_up_info, R.anim.slide_up)
            } else if (type == "patient") {
                startActivity(
                    PatientQRCodeActivity.getIntent(
                        this,
                        item
                    )
                )
                overridePendingTransition(R.anim.slide_up_info, R.anim.slide_up)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }

}
