/*
 * Shows the app's version line and turns the terms and privacy entries into links. Each link opens
 * a URL from string resources in the in-app web viewer, with a matching string as its title.
 * getIntent builds the intent that starts the screen.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity

import kotlinx.android.synthetic.main.activity_about_us.*

/**
 * About the app: its name and version, and what it offers; the terms and privacy policy open in the in-app viewer.
 */
class AboutUsActivity : BaseActivity() {

    companion object {
        fun getIntent(activity: Activity): Intent = Intent(activity, AboutUsActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        setUpActivityToolBar("About Us")
        // The version line is three parts joined by single spaces: the app name, the hint_version
        // string and BuildConfig.VERSION_NAME, so a version name of 2.3 ends the line with "2.3".
        textViewAppVersion.text = getString(R.string.app_name) + " " + getString(R.string.hint_version) + " " + BuildConfig.VERSION_NAME
        textViewTerms.setOnClickListener {
            openWebViewActivity(getString(R.string.hint_app_terms_url), getString(R.string.hint_terms_amp_conditions))
        }
        textViewPrivacy.setOnClickListener {
            openWebViewActivity(getString(R.string.hint_app_privacy), getString(R.string.hint_privacy_policy))
        }
    }
}
