/*
 * Pages through a fixed list of fragments, where only the visible page is resumed and the others
 * stay at started.
 */
package com.soldarel.connect.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import java.util.ArrayList

class DoctorPagerAdapter(fragmentManager: FragmentManager, private val list: ArrayList<out Fragment>) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Returning POSITION_NONE makes every notifyDataSetChanged rebuild all pages instead of
     * keeping the existing fragments.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }
}
