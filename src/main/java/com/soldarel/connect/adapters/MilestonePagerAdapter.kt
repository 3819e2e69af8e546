/*
 * Serves a fixed list of ready-made fragments to a ViewPager, one page per pair, using the pair's
 * string as the tab title and its fragment as the page content.
 */
package com.soldarel.connect.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class MilestonePagerAdapter(fragmentManager: FragmentManager, val data: List<Pair<String, Fragment>>) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return data[position].second
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return data[position].first
    }
}
