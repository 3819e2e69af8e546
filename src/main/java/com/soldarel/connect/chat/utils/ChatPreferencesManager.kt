package com.soldarel.connect.chat.utils

import android.content.Context
import com.soldarel.connect.util.AppAndroidUtils

/**
 * Chat settings kept on the device: whether the member's notification token is saved with the chat registration.
 */
object ChatPreferencesManager {
    private const val PREFS = "chat_preferences"
    private const val KEY_TOKEN_SAVED = "token_saved"

    @JvmStatic
    fun setTokenSaved(saved: Boolean) {
        AppAndroidUtils.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_TOKEN_SAVED, saved).apply()
    }
}
