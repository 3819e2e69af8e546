/*
 * Lets the user pick two of the family members passed in by getIntent and asks the server to merge
 * them. onCreate filters the incoming list into members and fills two spinners from it. The button
 * checks that two different members are chosen and that the network is up, then mergeMembers sends
 * the user id with both member ids. The call's Disposable is kept in disposableMerge so onStop can
 * drop it.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter

import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.dashboard.MergeFamilyMemberRequest
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_merge_family_member.*

/**
 * Merges two entries of the same person: everything of the second member moves to the first, and the second is
 * removed. The dashboard opens again afterwards, so every list shows the merged family.
 */
class MergeFamilyMemberActivity : BaseActivity() {

    // Both spinner adapters are built from this list in the same order, so a spinner position is
    // an index into it.
    private val members = arrayListOf<Children>()
    private var disposableMerge: Disposable? = null

    companion object {
        fun getIntent(activity: Activity, list: ArrayList<Children>): Intent {
            val intent = Intent(activity, MergeFamilyMemberActivity::class.java)
            intent.putParcelableArrayListExtra("MODEL_LIST", list)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merge_family_member)
        setUpActivityToolBar("Merge Family Members")
        // A missing extra gives an empty list, and every tap then ends in the validation dialog.
        val list: ArrayList<Children> = intent.getParcelableArrayListExtra("MODEL_LIST") ?: arrayListOf()
        // The dashboard's "add" placeholder is not a member.
        members.addAll(list.filter { it.aadhaar_no != "Empty" })
        val names = members.map { it.name ?: "" }
        spinnerKeepMember.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
        spinnerMergeMember.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
        // Preselects the second member so the two spinners differ by default; with only one member
        // both stay at position 0.
        if (members.size > 1) spinnerMergeMember.setSelection(1)
        buttonMerge.setOnClickListener {
            val keep = members.getOrNull(spinnerKeepMember.selectedItemPosition)
            val merge = members.getOrNull(spinnerMergeMember.selectedItemPosition)
            // With a single member both spinners point at it, so the ids match and the dialog
            // shows; two members whose ids are both null also count as the same.
            if (keep == null || merge == null || keep.id == merge.id) {
                showValidationDialog("Select two different family members")
            } else if (AppAndroidUtils.isNetWorkAvailableNoMsg()) {
                mergeMembers(keep, merge)
            } else {
                showNoInternetDialog()
            }
        }
    }

    private fun mergeMembers(keep: Children, merge: Children) {
        disposableMerge = sendThenOpenDashboard(RetrofitApiClient.createService(ApiInterface::class.java)
            .callMergeFamilyMembers(SharedPreferenceManager.getUserId(this),
                MergeFamilyMemberRequest(keep.id ?: "", merge.id ?: "")))
    }

    override fun onStop() {
        super.onStop()
        disposableMerge?.dispose()
    }
}
