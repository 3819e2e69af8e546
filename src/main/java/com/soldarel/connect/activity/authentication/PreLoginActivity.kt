/*
 * Shows an onboarding pager of five slides with a row of dots that marks the current one, plus a
 * button that opens LoginActivity. setUpPreLoginSlider builds the slide data, attaches the
 * adapter, draws the dots and registers the page listener, in that order. The listener records the
 * selected page and the scroll state and redraws the dots on each selection. When the pager comes
 * to rest on the first or last page, it jumps without animation to the other end, so swiping wraps
 * around. The number of dots comes from layouts, which has five entries, the same as the slide
 * list.
 */
package com.soldarel.connect.activity.authentication

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.soldarel.connect.R
import com.soldarel.connect.adapters.PreLoginPagerAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.other.PreLogin
import kotlinx.android.synthetic.main.activity_pre_login.*

class PreLoginActivity : BaseActivity() {
    // addBottomDots replaces this array on every redraw, so its first five empty entries are never
    // shown.
    private var dots: Array<TextView?> = arrayOfNulls(5)
    private var mCurrentPosition = 0
    // Holds the previous scroll state; handleScrollState reads it before it is overwritten.
    private var mScrollState = 0
    private var layouts: IntArray? = null
    private var launcherList: MutableList<PreLogin>? = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_login)
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        startFwdAnimation(this@PreLoginActivity)
        setUpPreLoginSlider()
    }

    fun onLoginButtonClick(view: View) {
        startActivity(Intent(this@PreLoginActivity, LoginActivity::class.java))
        overridePendingTransition(R.anim.slide_up_info, R.anim.slide_up)
    }

    private fun setUpPreLoginSlider() {

        val slideItem1 = PreLogin().apply {
            drawable = ContextCompat.getDrawable(this@PreLoginActivity, R.drawable.logo)
            title = getString(R.string.msg_slide_1_title)
            description = getString(R.string.msg_slide_1_description)
        }
        val slideItem2 = PreLogin().apply {
            drawable = ContextCompat.getDrawable(this@PreLoginActivity, R.drawable.logo)
            title = getString(R.string.msg_slide_2_title)
            description = getString(R.string.msg_slide_2_description)
        }
        val slideItem3 = PreLogin().apply {
            drawable = ContextCompat.getDrawable(this@PreLoginActivity, R.drawable.logo)
            title = getString(R.string.msg_slide_3_title)
            description = getString(R.string.msg_slide_3_description)
        }
        val slideItem4 = PreLogin().apply {
            drawable = ContextCompat.getDrawable(this@PreLoginActivity, R.drawable.logo)
            title = getString(R.string.msg_slide_4_title)
            description = getString(R.string.msg_slide_4_description)
        }
        val slideItem5 = PreLogin().apply {
            drawable = ContextCompat.getDrawable(this@PreLoginActivity, R.drawable.logo)
            title = getString(R.string.msg_slide_5_title)
            description = getString(R.string.msg_slide_5_description)
        }
        launcherList?.add(slideItem1)
        launcherList?.add(slideItem2)
        launcherList?.add(slideItem3)
        launcherList?.add(slideItem4)
        launcherList?.add(slideItem5)

        val preLoginPagerAdapter = PreLoginPagerAdapter(launcherList!!)
        viewPager.adapter = preLoginPagerAdapter

        // addBottomDots reads only the size of this array, to decide how many dots to draw, so it
        // must be set before addBottomDots(0) runs.
        layouts = intArrayOf(R.layout.row_pre_login, R.layout.row_pre_login, R.layout.row_pre_login, R.layout.row_pre_login, R.layout.row_pre_login)

        // adding bottom dots
        addBottomDots(0)

        // The listener is registered after the first draw, so the dots start on page 0 without a
        // selection event.
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener)
    }

    //  viewpager change listener
    private var viewPagerPageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            mCurrentPosition = position
            addBottomDots(position)
        }

        override fun onPageScrollStateChanged(state: Int) {
            handleScrollState(state)
            // The state is stored after it is handled, so the settling check compares against the
            // state before this change.
            mScrollState = state
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        private fun handleScrollState(state: Int) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // The wrap check runs only when the pager becomes idle.
                setNextItemIfNeeded()
            }
        }

        private fun setNextItemIfNeeded() {
            // Because mScrollState still holds the previous state, the wrap is skipped when idle
            // follows settling and runs when idle follows any other state, such as dragging.
            if (!isScrollStateSettling) {
                handleSetNextItem()
            }
        }

        private fun handleSetNextItem() {
            // With five slides lastPosition is 4, so resting on page 0 moves to page 4 and resting
            // on page 4 moves to page 0, both without animation.
            val lastPosition: Int = viewPager.adapter!!.count - 1

            if (mCurrentPosition == 0) {
                viewPager.setCurrentItem(lastPosition, false)
            } else if (mCurrentPosition == lastPosition) {
                viewPager.setCurrentItem(0, false)
            }
        }

        private val isScrollStateSettling: Boolean
            get() = mScrollState == ViewPager.SCROLL_STATE_SETTLING
    }

    //  adding bottom dots
    private fun addBottomDots(currentPage: Int) {
        // Every dot view is rebuilt on each page change instead of being recoloured.
        dots = arrayOfNulls(layouts?.size!!)

        // Both color arrays are indexed by currentPage, so each needs at least as many entries as
        // there are pages, five here, or the lookup throws.
        val colorsActive: IntArray = resources.getIntArray(R.array.array_white_active)
        val colorsInactive: IntArray = resources.getIntArray(R.array.array_dot_inactive)

        layoutDots!!.removeAllViews()
        for (i in dots.indices) {
            dots[i] = TextView(this)
            dots[i]!!.text = Html.fromHtml("&#8226;")
            dots[i]!!.textSize = 35F
            dots[i]!!.setTextColor(colorsInactive[currentPage])
            layoutDots.addView(dots[i])
        }

        // Only the dot at currentPage gets the active color; every other dot keeps the inactive
        // color set in the loop.
        if (dots.isNotEmpty()) dots[currentPage]!!.setTextColor(colorsActive[currentPage])
    }
}
