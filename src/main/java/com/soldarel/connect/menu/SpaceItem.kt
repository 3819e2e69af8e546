/*
 * Adds a blank gap between groups of drawer rows. Being non-selectable, a tap on it makes
 * setSelected return before any row changes.
 */
package com.soldarel.connect.menu

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * An empty, non-selectable gap of spaceDp between groups of drawer rows.
 */
class SpaceItem(private val spaceDp: Int) : DrawerItem<SpaceItem.ViewHolder>() {

    override val isSelectable: Boolean = false

    override fun createViewHolder(parent: ViewGroup): ViewHolder {
        val view = View(parent.context)
        // Example: 16 dp at density 2.0 gives 32 px; toInt drops any fraction.
        val height = (spaceDp * parent.resources.displayMetrics.density).toInt()
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        return ViewHolder(view)
    }

    /**
     * Nothing to bind, since the gap never changes.
     */
    override fun bindViewHolder(holder: ViewHolder) {}

    class ViewHolder(itemView: View) : DrawerAdapter.ViewHolder(itemView)
}
