/*
 * Shows prescriptions as one swipeable page and tab per child, taken from the children list passed
 * in the intent. Children whose aadhaar_no is the literal "Empty" get no page. The pager adapter
 * builds pages from the filtered list and the tab layout takes its tabs from that pager.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.viewpager.widget.ViewPager

import com.soldarel.connect.R
import com.soldarel.connect.adapters.ViewPrescriptionPagerAdapter
import com.soldarel.connect.animation.ZoomOutPageTransformer
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.dashboard.Children
import com.google.android.material.tabs.TabLayout

class ViewPrescriptionsActivity : BaseActivity() {
    companion object {
        private const val MODEL_LIST = "MODEL_LIST"
        fun getIntent(activity: Activity?, childrenList: ArrayList<Children>): Intent {
            val intent = Intent(activity, ViewPrescriptionsActivity::class.java)
            intent.putParcelableArrayListExtra(MODEL_LIST, childrenList)
            return intent
        }
    }

    private var childrenList: ArrayList<Children> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_prescription)
        setUpActivityToolBar(getString(R.string.prescriptions))
        // A missing extra gives an empty list and so no pages.
        childrenList = intent?.getParcelableArrayListExtra(MODEL_LIST) ?: ArrayList()
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        val mFilteredChildrenList = ArrayList<Children>()
        childrenList.forEach {
            if (it.aadhaar_no != "Empty") {
                mFilteredChildrenList.add(it)
            }
        }
        val mAdapter = ViewPrescriptionPagerAdapter(supportFragmentManager, mFilteredChildrenList)
        findViewById<ViewPager>(R.id.viewPager)?.adapter = mAdapter
        findViewById<ViewPager>(R.id.viewPager)?.setPageTransformer(true, ZoomOutPageTransformer())
        // Keeping as many offscreen pages as there are children keeps every child's page alive
        // while swiping; ViewPager treats values below 1 as 1, so an empty list still works.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = mFilteredChildrenList.size
        // This runs after the adapter is set, so the tabs are built from the adapter's pages.
        findViewById<TabLayout>(R.id.tabLayout)?.setupWithViewPager(findViewById(R.id.viewPager))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }
}
