package com.soldarel.connect.interfaces

/**
 * Tells the host which list row was tapped; the adapter decides what the item is (a position, a
 * model, or a position paired with its model). Contravariant, so a host that takes any item
 * (`OnListItemClickListener<Any?>`) can listen to every adapter.
 */
interface OnListItemClickListener<in T> {
    fun onListItemClick(item: T)
}
