/*
 * Pages through a fixed list of ready-made fragments. The resume-only-current behaviour means only
 * the visible page reaches the resumed state.
 */
package com.soldarel.connect.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

import java.util.ArrayList

class ImageFullScreenPagerAdapter(fragmentManager: FragmentManager, private val list: ArrayList<out Fragment>) : FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so it
     * drops the pages and rebuilds them from the list.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
