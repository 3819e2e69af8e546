package com.soldarel.connect.interfaces

/**
 * A row tap together with the kind of action the adapter reports for it (e.g. "doctor", "patient").
 */
interface OnListItemClickTypeListener<T> {
    fun onListItemClick(item: T, type: String)
}
