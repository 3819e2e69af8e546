/*
 * Pages through lab trends with one fragment per trend. Each fragment gets its trend under "MODEL"
 * and the shared, possibly null, patient under "patient"; only the page on screen is resumed.
 */
package com.soldarel.connect.adapters.lab

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.soldarel.connect.fragments.LabTrendsFragment
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.lab.LabTrend

class LabTrendPagerAdapter(supportFragmentManager: FragmentManager, private val patient: Children?, private val models: ArrayList<LabTrend>) :
    FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Empties the very list passed to the constructor, so the caller's list is cleared too. It
     * then tells the pager the page count is now zero.
     */
    fun clearItem() {
        this.models.clear()
        this.notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return models.size
    }

    override fun getItem(position: Int): Fragment {
        val labTrendsFragment = LabTrendsFragment()
        val bundle = Bundle()
        bundle.putParcelable("MODEL", models[position])
        bundle.putParcelable("patient", patient)
        labTrendsFragment.arguments = bundle
        return labTrendsFragment
    }
}
