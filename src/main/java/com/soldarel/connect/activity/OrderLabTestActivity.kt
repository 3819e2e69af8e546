/*
 * Opens the lab-test ordering screen. getIntent builds the explicit intent for callers, onCreate
 * inflates activity_order_lab_test and titles the toolbar, and back presses end with the back
 * transition.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity

class OrderLabTestActivity : BaseActivity() {

    companion object {
        fun getIntent(activity: Activity): Intent {
            return Intent(activity, OrderLabTestActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_lab_test)
        setUpActivityToolBar(getString(R.string.order_lab_tests))
        setUpDataWithView()
    }

    private fun setUpDataWithView() {}

    override fun onBackPressed() {
        // The back press is handled before startBackAnimation applies the exit transition.
        super.onBackPressed()
        startBackAnimation(this)
    }
}
