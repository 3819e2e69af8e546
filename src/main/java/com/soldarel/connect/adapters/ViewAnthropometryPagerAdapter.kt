/*
 * Turns each ShowAnthropometry entry into one tab page, using the entry's type as the tab title
 * and as the fragment's "type" argument. The entry's records go to the page as a parcelable list
 * under "MODEL_LIST". Only the visible page's fragment is resumed, and the others stay at most
 * started.
 */
package com.soldarel.connect.adapters

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.soldarel.connect.fragments.ViewAnthropometryFragment
import com.soldarel.connect.model.graph.Anthropometry
import com.soldarel.connect.model.graph.ShowAnthropometry

class ViewAnthropometryPagerAdapter(
    fragmentManager: FragmentManager,
    private val list: ArrayList<ShowAnthropometry>
) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Builds a new fragment on each call. The pager saves and restores fragment state, so the
     * arguments bundle is what a page reads its data from.
     */
    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        val fragment = ViewAnthropometryFragment()
        bundle.putString("type", list[position].type)
        // The cast requires the entry's list to be an ArrayList at runtime, or it throws
        // ClassCastException.
        bundle.putParcelableArrayList(
            "MODEL_LIST",
            list[position].list as ArrayList<Anthropometry>
        )
        fragment.arguments = bundle
        return fragment
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return list[position].type
    }
}
