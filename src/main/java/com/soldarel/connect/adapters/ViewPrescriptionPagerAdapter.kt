/*
 * Supplies a pager with one prescriptions page per child in childrenList, building each page's
 * fragment only when the pager asks for it and using the child's name as the page title; the base
 * adapter resumes only the fragment on screen.
 */
package com.soldarel.connect.adapters

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.soldarel.connect.fragments.ViewPrescriptionsFragment
import com.soldarel.connect.model.dashboard.Children

class ViewPrescriptionPagerAdapter(fragmentManager: FragmentManager, private val childrenList: ArrayList<Children>) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        val fragment = ViewPrescriptionsFragment()
        // The child goes in under the key "MODEL"; page count, fragments and titles all index the
        // same list, so they stay aligned.
        bundle.putParcelable("MODEL", childrenList[position])
        fragment.arguments = bundle
        return fragment
    }

    override fun getCount(): Int {
        return childrenList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return childrenList[position].name
    }
}
