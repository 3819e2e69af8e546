/*
 * Loads a URL and a toolbar title, both passed as extras by getIntent, into an in-app WebView. The
 * WebViewClient shows the shared loader when each page starts and dismisses it when that page
 * finishes, so every redirect in the flow shows it again. Back steps through the WebView's history
 * before leaving the screen.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity

import kotlinx.android.synthetic.main.activity_pay_now.*

/**
 * Opens the tele-consultation's payment page (the link the server gives with the appointment) in the app. Leaving
 * the page returns RESULT_OK, so the caller can refresh the appointment's payment state.
 */
class PayNowActivity : BaseActivity() {

    companion object {
        private const val ARG_URL = "ARG_URL"
        private const val ARG_TITLE = "ARG_TITLE"

        fun getIntent(activity: Activity?, url: String, title: String): Intent {
            val intent = Intent(activity, PayNowActivity::class.java)
            intent.putExtra(ARG_URL, url)
            intent.putExtra(ARG_TITLE, title)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_now)
        setUpActivityToolBar(intent.getStringExtra(ARG_TITLE) ?: "")
        // Scripts and DOM storage are off by default in a WebView; both are turned on so the
        // page's own scripts and web storage can run.
        webViewPayNow.settings.javaScriptEnabled = true
        webViewPayNow.settings.domStorageEnabled = true
        webViewPayNow.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoader()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                dismissLoader()
            }
        }
        webViewPayNow.loadUrl(intent.getStringExtra(ARG_URL) ?: "")
    }

    override fun onBackPressed() {
        if (webViewPayNow.canGoBack()) {
            webViewPayNow.goBack()
        } else {
            // RESULT_OK is set on every exit by back, so it says the page was left, not that a
            // payment succeeded.
            setResult(RESULT_OK)
            super.onBackPressed()
        }
    }
}
