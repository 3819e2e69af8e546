package com.soldarel.connect.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.soldarel.connect.model.user.Data
import java.util.UUID

/**
 * The app's stored settings: login state, the signed-in user, the selected clinic and family
 * member, and a few flags. The functions without a Context use the application context of
 * [AppAndroidUtils.init].
 */
object SharedPreferenceManager {

    private const val PREFERENCES_NAME = "connect_preferences"
    private const val KEY_LOGIN_FLAG = "user_login_flag"
    private const val KEY_USER_INFO = "user_info"
    private const val KEY_REALM_DELETE = "realm_delete"
    private const val KEY_SELECTED_CLINIC_APP_ID = "selected_clinic_app_id"
    private const val KEY_PERSONAL_CLINIC_ID = "personal_clinic_id"
    private const val KEY_SELECTED_CHILD_NAME = "selected_child_name"
    private const val KEY_SELECTED_CHILD_ID = "selected_child_id"
    private const val KEY_APP_POP_UP_WINDOW = "app_pop_up_window"
    private const val KEY_UNIQUE_ID = "unique_id"

    private val gson = Gson()

    private fun preferences(context: Context?): SharedPreferences {
        val ctx = context ?: AppAndroidUtils.appContext
        return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun getUserLoginFlag(context: Context?): Boolean {
        return preferences(context).getBoolean(KEY_LOGIN_FLAG, false)
    }

    fun setUserLoginFlag(context: Context?, isLoggedIn: Boolean) {
        preferences(context).edit().putBoolean(KEY_LOGIN_FLAG, isLoggedIn).apply()
    }

    fun clearUserLoginFlag(context: Context?) {
        preferences(context).edit().remove(KEY_LOGIN_FLAG).apply()
    }

    /** The signed-in user; an empty [Data] when none is stored. */
    fun getUserInfo(context: Context?): Data {
        val json = preferences(context).getString(KEY_USER_INFO, null) ?: return Data()
        return gson.fromJson(json, Data::class.java) ?: Data()
    }

    fun setUserInfo(context: Context?, data: Data) {
        preferences(context).edit().putString(KEY_USER_INFO, gson.toJson(data)).apply()
    }

    fun clearUserInfo(context: Context?) {
        preferences(context).edit().remove(KEY_USER_INFO).apply()
    }

    /** The signed-in user's id; "" when none is stored. */
    fun getUserId(context: Context?): String {
        return getUserInfo(context).id
    }

    fun getRealmDelete(context: Context?): String {
        return preferences(context).getString(KEY_REALM_DELETE, "") ?: ""
    }

    fun setRealmDelete(context: Context?, value: String) {
        preferences(context).edit().putString(KEY_REALM_DELETE, value).apply()
    }

    fun setSelectedClinicAppId(context: Context?, appId: String?) {
        preferences(context).edit().putString(KEY_SELECTED_CLINIC_APP_ID, appId).apply()
    }

    fun setPersonalClinicId(context: Context?, id: String) {
        preferences(context).edit().putString(KEY_PERSONAL_CLINIC_ID, id).apply()
    }

    /** Remembers the family member the user is acting for. */
    fun setSelectedChildName(name: String, id: String) {
        preferences(null).edit()
            .putString(KEY_SELECTED_CHILD_NAME, name)
            .putString(KEY_SELECTED_CHILD_ID, id)
            .apply()
    }

    fun getSelectedChildName(): String {
        return preferences(null).getString(KEY_SELECTED_CHILD_NAME, "") ?: ""
    }

    fun getSelectedChildID(): String {
        return preferences(null).getString(KEY_SELECTED_CHILD_ID, "") ?: ""
    }

    /** Whether the user has turned on the pop-up window permission (MIUI settings). */
    fun getAppPopUpWindow(): Boolean {
        return preferences(null).getBoolean(KEY_APP_POP_UP_WINDOW, false)
    }

    fun setAppPopUpWindow(value: Boolean) {
        preferences(null).edit().putBoolean(KEY_APP_POP_UP_WINDOW, value).apply()
    }

    /** An id of this installation, made on first use and kept. */
    fun getUniqueId(context: Context?): String {
        val prefs = preferences(context)
        val stored = prefs.getString(KEY_UNIQUE_ID, null)
        if (!stored.isNullOrEmpty()) return stored
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_UNIQUE_ID, id).apply()
        return id
    }
}
