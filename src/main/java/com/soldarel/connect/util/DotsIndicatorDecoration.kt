/*
 * Draws a row of page dots under a horizontal list and reserves space for them below every item.
 * getItemOffsets pads each item on all sides by defaultSpacing and adds a dot's diameter plus one
 * more defaultSpacing at the bottom. onDrawOver then centres the row of dots in that bottom band
 * and fills the current item's dot with selectedColor. The shared Paint is recoloured for each dot
 * while drawing.
 */
package com.soldarel.connect.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws one dot per item centred under a horizontal pager-like list, the current page's dot in
 * selectedColor. Each item gets defaultSpacing on its sides and room below for the dots.
 */
class DotsIndicatorDecoration(
    private val defaultSpacing: Int,
    private val dotSpacing: Int,
    private val dotRadius: Int,
    private val normalColor: Int,
    private val selectedColor: Int
) : RecyclerView.ItemDecoration() {

    /**
     * One Paint serves every dot, so its colour must be set before each circle is drawn.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Bottom = 2r + 2·spacing: one spacing under the item, the dot's diameter, then one
        // spacing under the dot, matching the y used in onDrawOver.
        outRect.set(defaultSpacing, defaultSpacing, defaultSpacing, dotRadius * 2 + defaultSpacing * 2)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.adapter?.itemCount ?: 0
        if (count == 0) return
        // Prefers the first fully visible item and falls back to the first partly visible one
        // while no item is fully shown, such as mid-swipe. With a non-linear layout manager it
        // uses 0, and if the fallback is also NO_POSITION (-1), no dot is highlighted.
        val current = (parent.layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition()
            ?.takeIf { it != RecyclerView.NO_POSITION }
            ?: (parent.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
        val step = dotRadius * 2 + dotSpacing
        // For example, with r=4, spacing=8 and 3 items: step=16 and width=16·3−8=40, so on a 200px
        // list the centres are at 84, 100 and 116.
        val totalWidth = step * count - dotSpacing
        var x = (parent.width - totalWidth) / 2f + dotRadius
        val y = parent.height - defaultSpacing - dotRadius.toFloat()
        for (i in 0 until count) {
            paint.color = if (i == current) selectedColor else normalColor
            c.drawCircle(x, y, dotRadius.toFloat(), paint)
            x += step
        }
    }
}
