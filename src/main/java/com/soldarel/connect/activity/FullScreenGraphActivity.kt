/*
 * Shows a growth chart alone on a landscape screen. The page position from the launch intent is
 * passed to a new GrowthChartFragment under the key "position". Back sets RESULT_OK only while
 * isDataChanged is true.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.fragments.GrowthChartFragment
import com.soldarel.connect.model.CommonResponse
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import retrofit2.Response

class FullScreenGraphActivity : BaseActivity() {

	private var isDataChanged = false
	private var disposableUploadWeightHeight: Disposable? = null
	private var addUpdateWeightHeightApi: Observable<Response<CommonResponse<Any>>>? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_full_screen_graph)
		requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		setUpDataWithView()
	}

	private fun setUpDataWithView() {
		// Stays 0 when there are no extras or the key is absent.
		var pagerPosition = 0
		if (intent != null && intent.extras != null) {
			pagerPosition = intent.extras!!.getInt(ARG_PAGE_POSITION, 0)
		}
		val bundle = Bundle()
		bundle.putInt("position", pagerPosition)

		val fragment = GrowthChartFragment()
		fragment.arguments = bundle

		// replace drops any fragment already in the container, so only one chart shows.
		supportFragmentManager
			.beginTransaction()
			.replace(R.id.fragmentContainer, fragment)
			.commit()
	}

	override fun onStop() {
		super.onStop()
		disposableUploadWeightHeight?.dispose()
		dismissLoader()
	}

	override fun onBackPressed() {
		if (isDataChanged) {
			setResult(Activity.RESULT_OK)
			finish()
		} else {
			super.onBackPressed()
		}
	}

	companion object {
		private const val ARG_PAGE_POSITION = "ARG_PAGE_POSITION"
		private const val ARG_TAB_ID = "ARG_TAB_ID"

		/**
		 * Writes the extras under the same keys setUpDataWithView reads.
		 */
		fun getIntent(activity: Activity, selectedPagePosition: Int, selectedTabId: Int): Intent {
			val intent = Intent(activity, FullScreenGraphActivity::class.java)
			intent.putExtra(ARG_PAGE_POSITION, selectedPagePosition)
			intent.putExtra(ARG_TAB_ID, selectedTabId)

			return intent
		}
	}
}
