/*
 * Shows clinic locations in a RecyclerView, with this activity as the click listener for each row.
 * Picking a row stores that clinic's appId in shared preferences and then starts MainActivity as a
 * fresh task. The list is built on each creation and is not saved between launches.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R
import com.soldarel.connect.adapters.MultiClinicLocationAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.clinic.MultiClinicLocation
import com.soldarel.connect.util.SharedPreferenceManager

class MultiClinicLocationActivity : BaseActivity(), OnListItemClickListener<MultiClinicLocation> {

    companion object {
        fun getIntent(activity: Activity): Intent {
            return Intent(activity, MultiClinicLocationActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_clinic_location)
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        startFwdAnimation(this)
        val listLocation = getClinicList()
        val rvList = findViewById<RecyclerView>(R.id.recyclerViewList)
        rvList?.adapter = MultiClinicLocationAdapter(listLocation, this)
    }

    /**
     * Returns a new, empty list on every call, so the adapter starts with no rows.
     */
    private fun getClinicList(): ArrayList<MultiClinicLocation> {
        return ArrayList<MultiClinicLocation>()
    }

    /**
     * The appId is saved before MainActivity starts so that it is already stored when MainActivity
     * reads it. NEW_TASK together with CLEAR_TASK removes this screen and everything beneath it,
     * so pressing back cannot return here.
     */
    override fun onListItemClick(item: MultiClinicLocation) {
        SharedPreferenceManager.setSelectedClinicAppId(this, item.appId)
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        startFwdAnimation(this)
    }

    fun onCancelButtonClick(view: View) {
        onBackPressed()
    }
}
