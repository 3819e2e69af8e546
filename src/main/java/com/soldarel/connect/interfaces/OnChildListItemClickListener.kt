package com.soldarel.connect.interfaces

/**
 * Tap on a family member tile of the dashboard, by adapter position.
 */
interface OnChildListItemClickListener {
    fun onListItemClickListener(position: Int)
}
