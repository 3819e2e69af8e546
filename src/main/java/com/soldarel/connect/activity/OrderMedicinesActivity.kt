/*
 * Opens the medicine ordering screen. getIntent gives callers an explicit intent, onCreate
 * inflates activity_order_medicines and sets the toolbar title, and back presses play the back
 * transition.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity

class OrderMedicinesActivity : BaseActivity() {

    companion object {
        fun getIntent(activity: Activity): Intent {
            return Intent(activity, OrderMedicinesActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_medicines)
        setUpActivityToolBar(getString(R.string.order_medicines))
        setUpDataWithView()
    }

    private fun setUpDataWithView() {}

    override fun onBackPressed() {
        // The default back handling runs first, then startBackAnimation plays the exit transition.
        super.onBackPressed()
        startBackAnimation(this)
    }
}
