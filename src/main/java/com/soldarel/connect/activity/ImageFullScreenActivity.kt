/*
 * Shows a swipeable full-screen gallery of doctor pictures passed in through the launching intent.
 * The companion getIntent packs the list and the starting index, and setUpDataWithView reads them
 * back. It wraps each picture in its own fragment and hands those fragments to the pager. A page
 * listener then keeps the "current / total" counter in step with swiping.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.soldarel.connect.R
import com.soldarel.connect.adapters.ImageFullScreenPagerAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.fragments.ImageFullScreenFragment
import com.soldarel.connect.model.doctor.DoctorPictures
import com.soldarel.connect.util.AppAndroidUtils
import kotlinx.android.synthetic.main.activity_image_full_screen.*

class ImageFullScreenActivity : BaseActivity() {

    private lateinit var pagerAdapter: ImageFullScreenPagerAdapter
    private lateinit var imageList: ArrayList<DoctorPictures>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_full_screen)
        setUpDataWithView()
    }

    private fun setUpDataWithView() {

        // If either extra is missing, the gallery starts at the first page with an empty list.
        var selectedPosition = intent?.getIntExtra("position", 0) ?: 0
        imageList = intent?.getParcelableArrayListExtra(
            "MODEL_LIST") ?: arrayListOf()

        // Each picture gets its own fragment, passed under the "MODEL" argument key, so a pager
        // index equals the list index.
        val fragmentList: ArrayList<ImageFullScreenFragment> = arrayListOf()
        imageList.forEach {
            val imageFragment = ImageFullScreenFragment()
            val bundle = Bundle()
            bundle.putParcelable("MODEL", it)
            imageFragment.arguments = bundle
            fragmentList.add(imageFragment)
        }


        // Clears the pager's existing child views before the new adapter is attached.
        viewPagerImageList?.removeAllViews()
        viewPagerImageList?.invalidate()
        pagerAdapter = ImageFullScreenPagerAdapter(supportFragmentManager, fragmentList)
        viewPagerImageList?.adapter = pagerAdapter

        viewPagerImageList?.currentItem = selectedPosition

        // The counter is one-based: starting at index 2 with 5 pictures shows "3 / 5".
        textViewCount?.text = "${selectedPosition + 1} / ${fragmentList.size}"

        viewPagerImageList?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(selectedPage: Int) {
                selectedPosition = selectedPage
                textViewCount?.text = "${selectedPage + 1} / ${fragmentList.size}"
            }
        })

        textViewBack?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            onBackPressed()
        }
    }

    // Calls finish after the default back handling so this activity is closed.
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    companion object {
        /**
         * The keys "position" and "MODEL_LIST" must match the ones read back in setUpDataWithView.
         */
        fun getIntent(
            activity: Activity,
            list: ArrayList<DoctorPictures>?,
            position: Int?
        ): Intent {
            val intent = Intent(activity, ImageFullScreenActivity::class.java)
            intent.putExtra("position", position)
            intent.putParcelableArrayListExtra("MODEL_LIST", list)
            return intent
        }
    }
}
