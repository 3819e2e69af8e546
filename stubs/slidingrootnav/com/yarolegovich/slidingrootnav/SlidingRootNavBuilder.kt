// Stand-in for SlidingRootNav's builder: a small working drawer. inject() moves the activity's content view into a
// FrameLayout on top of the inflated menu layout; opening shows the menu and slides the content aside, closing hides
// the menu again. The toolbar's navigation button toggles it. The open state is not kept across recreation.
@file:Suppress("UNUSED_PARAMETER")

package com.yarolegovich.slidingrootnav

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar

class SlidingRootNavBuilder(private val activity: Activity) {

    private var toolbar: Toolbar? = null
    private var menuOpened = false
    private var contentClickableWhenMenuOpened = true
    private var menuLayoutRes = 0

    fun withToolbarMenuToggle(toolbar: Toolbar) = apply { this.toolbar = toolbar }

    fun withMenuOpened(opened: Boolean) = apply { menuOpened = opened }

    fun withContentClickableWhenMenuOpened(clickable: Boolean) = apply { contentClickableWhenMenuOpened = clickable }

    /** Accepted for the real builder's sake; the drawer starts as withMenuOpened says. */
    fun withSavedState(state: Bundle?) = this

    fun withMenuLayout(layout: Int) = apply { menuLayoutRes = layout }

    fun inject(): SlidingRootNav {
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val content = root.getChildAt(0)
        root.removeView(content)
        val layout = DrawerLayout(activity, contentClickableWhenMenuOpened)
        layout.menu = LayoutInflater.from(activity).inflate(menuLayoutRes, layout, false)
        layout.content = content
        layout.addView(layout.menu)
        layout.addView(content)
        root.addView(layout)
        toolbar?.let { bar ->
            val arrow = DrawerArrowDrawable(bar.context)
            layout.arrow = arrow
            bar.navigationIcon = arrow
            bar.setNavigationOnClickListener { if (layout.isMenuClosed) layout.openMenu() else layout.closeMenu() }
        }
        if (menuOpened) layout.openMenu() else layout.closeMenu()
        return layout
    }

    @SuppressLint("ViewConstructor")
    private class DrawerLayout(context: Context, private val contentClickable: Boolean) : FrameLayout(context), SlidingRootNav {
        lateinit var menu: View
        lateinit var content: View
        var arrow: DrawerArrowDrawable? = null
        private val dragDistance = 180 * context.resources.displayMetrics.density

        override var isMenuClosed = true
            private set

        override fun openMenu() = show(true)

        override fun closeMenu() = show(false)

        private fun show(open: Boolean) {
            isMenuClosed = !open
            menu.visibility = if (open) View.VISIBLE else View.INVISIBLE
            content.translationX = if (open) dragDistance else 0f
            arrow?.progress = if (open) 1f else 0f
        }

        /** With the menu open and the content not clickable, a touch on the content closes the menu. */
        override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
            !isMenuClosed && !contentClickable && event.x >= content.translationX

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (isMenuClosed || contentClickable) return super.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP) closeMenu()
            return true
        }
    }
}
