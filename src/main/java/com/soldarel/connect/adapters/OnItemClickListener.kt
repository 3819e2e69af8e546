package com.soldarel.connect.adapters

import com.soldarel.connect.model.appointment.GetClinicListResponse

/**
 * Tap on a clinic row, with its adapter position.
 */
interface OnItemClickListener {
    fun onListItemClick(item: GetClinicListResponse, position: Int)
}
