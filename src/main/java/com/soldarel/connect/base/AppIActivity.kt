package com.soldarel.connect.base

import androidx.fragment.app.Fragment

/**
 * What the dashboard's screens ask of their activity: the navigation view and fragment switching.
 */
interface AppIActivity {
    fun setNavigationView(resId: Int)
    fun replaceFragment(fragment: Fragment, backStackTag: String)
    fun replaceWithActivitiesFragment()
    fun replaceWithHomeFragment()
    fun replaceWithServicesFragment()
    fun replaceWithDepartmentsFragment()
}
