package com.soldarel.connect.adapters

/**
 * Actions on a vaccine row: the row itself, and its "Book" button (with the row's adapter
 * position).
 */
interface OnVaccineListItemClickListener<T> {
    fun onListItemClick(item: T)
    fun onBookAnAppointmentButtonClick(item: Pair<Int, T>)
}
