/*
 * Draws a row of short, round-capped lines under a horizontal list, with the first visible item's
 * line opaque and the rest faint. Every size is a dp value scaled by the system display density,
 * and getItemOffsets reserves indicatorHeight under each item for the row. onDrawOver centres the
 * row inside that band and draws nothing for zero or one item, although the space is still
 * reserved.
 */
package com.soldarel.connect.util

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a row of short lines under a horizontal pager-like list, the current page's line
 * highlighted, and leaves room for it below each item.
 */
class LinePagerIndicatorDecoration : RecyclerView.ItemDecoration() {

    /**
     * Density comes from the system resources rather than the list's own context.
     */
    private val density = Resources.getSystem().displayMetrics.density
    private val indicatorHeight = (16 * density).toInt()
    private val strokeWidth = 2 * density
    private val itemLength = 16 * density
    private val itemPadding = 4 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.strokeCap = Paint.Cap.ROUND
        it.strokeWidth = strokeWidth
        it.style = Paint.Style.STROKE
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = indicatorHeight
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.adapter?.itemCount ?: 0
        // A single page gets no indicator, but getItemOffsets above still leaves its bottom band
        // empty.
        if (count <= 1) return
        val active = (parent.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
        // For example, at density 2 with 3 items: 3·32 + 2·8 = 112px, so on a 1080px list x starts
        // at 484. The round caps extend each line by half the stroke at both ends.
        val totalLength = itemLength * count + itemPadding * (count - 1)
        var x = (parent.width - totalLength) / 2f
        val y = parent.height - indicatorHeight / 2f
        for (i in 0 until count) {
            // Both colours are the same grey; the active line is fully opaque and the others use
            // alpha 0x44.
            paint.color = if (i == active) 0xFF666666.toInt() else 0x44666666
            c.drawLine(x, y, x + itemLength, y, paint)
            x += itemLength + itemPadding
        }
    }
}
