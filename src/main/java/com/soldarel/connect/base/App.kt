package com.soldarel.connect.base

import android.app.Application
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager

/**
 * The application: keeps the application context for the helpers and holds the signed-in user's
 * keys, which the network client sends with every request.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        AppAndroidUtils.init(this)
        // After a cold start the keys come back from the stored login.
        if (SharedPreferenceManager.getUserLoginFlag(this)) {
            val data = SharedPreferenceManager.getUserInfo(this)
            apiKey = data.api_key
            authToken = data.auth_token
        }
    }

    companion object {
        @JvmField
        var apiKey: String? = null

        @JvmField
        var authToken: String? = null

        @JvmStatic
        fun setApiKey(key: String) {
            apiKey = key
        }

        @JvmStatic
        fun setAuthToken(token: String) {
            authToken = token
        }
    }
}
