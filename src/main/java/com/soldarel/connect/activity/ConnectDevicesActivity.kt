/*
 * Shows the connect-devices screen: onCreate sets its layout and toolbar title, then calls an
 * empty setup step. getIntent builds its launch intent, and back plays the back animation.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity

class ConnectDevicesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_devices)
        setUpActivityToolBar(getString(R.string.connect_devices))

        setUpDataWithView()
    }

    private fun setUpDataWithView() {

    }

    companion object {
        /**
         * Takes a nullable activity as the intent's context and adds no extras.
         */
        fun getIntent(activity: Activity?): Intent {
            return Intent(activity, ConnectDevicesActivity::class.java)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }

}
