package com.soldarel.connect.menu

import android.view.ViewGroup

/**
 * One entry of the drawer menu, able to make and bind its row.
 */
abstract class DrawerItem<T : DrawerAdapter.ViewHolder> {

    private var checked = false

    val isChecked: Boolean
        get() = checked

    open val isSelectable: Boolean = true

    abstract fun createViewHolder(parent: ViewGroup): T

    abstract fun bindViewHolder(holder: T)

    fun setChecked(checked: Boolean): DrawerItem<T> {
        this.checked = checked
        return this
    }
}
