/*
 * Opens a URL in an in-app WebView with the given title in the toolbar. PDF links are wrapped in a
 * viewer URL and others load directly. The WebViewClient drives the loader: shown when a page
 * starts, dismissed when its content first shows or it finishes. Back walks the WebView's history
 * before leaving the screen.
 */
package com.soldarel.connect.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity

class WebViewActivity : BaseActivity() {
    companion object {
        private const val ARG_URL = "ARG_URL"
        private const val ARG_TITLE = "ARG_TITLE"
        fun getIntent(activity: Context?, url: String?, title: String): Intent {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra(ARG_URL, url)
            intent.putExtra(ARG_TITLE, title)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        startFwdAnimation(this)
        // Missing extras become empty strings, so the ".pdf" check and loadUrl always get a
        // non-null value.
        val url = intent?.extras?.getString(ARG_URL, "") ?: ""
        val title = intent?.extras?.getString(ARG_TITLE, "") ?: ""
        val settings = findViewById<WebView>(R.id.webView).settings
        setUpActivityToolBar(title)
        // JavaScript may open windows on its own and multiple windows are allowed; with no
        // WebChromeClient set here, no new-window handling is added.
        settings.setSupportMultipleWindows(true)
        settings.builtInZoomControls = true
        settings.loadWithOverviewMode = true
        // No-cache mode with the app cache off makes every load come from the network.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.setAppCacheEnabled(false)
        settings.useWideViewPort = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.allowFileAccess = true
        settings.domStorageEnabled = true
        // Pinch zoom stays on through the built-in controls while the on-screen zoom buttons are
        // hidden.
        settings.setDisplayZoomControls(false)
        settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // Content may become visible before all resources finish, so the loader goes away
                // early and onPageFinished dismisses it again.
                dismissLoader()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // This fires for every navigation in the view, including link taps, so the loader
                // reappears for each new page.
                showLoader()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                dismissLoader()
            }
        }
        // PDFs are shown through the Google Docs viewer
        if (url.contains(".pdf")) {
            // Matches ".pdf" anywhere in the URL, e.g. "a.pdf?v=2". The URL goes in encoded, so
            // an '&' or '#' in it stays part of the viewer's url parameter.
            findViewById<WebView>(R.id.webView).loadUrl("https://docs.google.com/viewer?url=${Uri.encode(url)}")
        } else {
            findViewById<WebView>(R.id.webView).loadUrl(url)
        }
    }

    override fun onBackPressed() {
        // Back moves through the page history first and only finishes the activity, with its
        // animation, when there is none.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
            startBackAnimation(this)
        }
    }
}
