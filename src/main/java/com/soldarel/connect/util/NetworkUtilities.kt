package com.soldarel.connect.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * Network state checks.
 */
object NetworkUtilities {

    /** True when a network connection is up; false without a context. */
    @Suppress("DEPRECATION")
    fun isInternet(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }
}
