package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.fragments.CasePaperFragment
import com.soldarel.connect.interfaces.SimpleCallbackListener
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.medicalHistory.GetChildInfoResponse

/**
 * A family member's profile (the case paper): view, edit, photo, mobile number and removal, for the member given
 * by getIntent. Finishes with RESULT_OK once the profile was saved.
 */
class PatientDetailsActivity : BaseActivity() {

    companion object {
        /** [type] and [position] come from the family list's call form; this screen has a single section. */
        fun getIntent(activity: Activity, type: Int, position: Int, child: Children): Intent {
            val intent = Intent(activity, PatientDetailsActivity::class.java)
            intent.putExtra("MODEL", child)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patient_details)
        val child: Children = intent.getParcelableExtra("MODEL") ?: Children()
        setUpActivityToolBar(child.name ?: "")
        if (savedInstanceState == null) {
            val fragment = CasePaperFragment()
            val bundle = Bundle()
            bundle.putParcelable("MODEL", GetChildInfoResponse(id = child.id))
            fragment.arguments = bundle
            fragment.setSimpleCallBackListener(object : SimpleCallbackListener<String> {
                override fun setData(data: String) {
                    setUpActivityToolBar(data)
                    setResult(RESULT_OK)
                }
            })
            supportFragmentManager.beginTransaction().replace(R.id.framePatientDetails, fragment).commit()
        }
    }
}
