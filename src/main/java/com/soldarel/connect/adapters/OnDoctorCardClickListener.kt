package com.soldarel.connect.adapters

import com.soldarel.connect.model.dashboard.ChildDoctor

/**
 * Tap on a "your doctors" card.
 */
interface OnDoctorCardClickListener {
    fun onItemClickListener(childDoctor: ChildDoctor)
}
