/*
 * Settings screen with two switches: one for the draw-over-other-apps permission and one for a
 * pop-up window preference, whose row only appears when a vendor system property is set. On create
 * the switches are read from the system permission and from SharedPreferenceManager. Tapping a
 * switch forces it on and opens the system overlay screen or a vendor permission editor. Only the
 * overlay screen reports back, through onActivityResult with the shared request code, where the
 * real permission state is read again.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.SwitchCompat

import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.util.SharedPreferenceManager

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class SettingsActivity : BaseActivity() {
    companion object {
        /**
         * Used both to launch the overlay settings screen and to recognise its result, so the two
         * must stay the same value.
         */
        const val ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 2323
        fun getIntent(activity: Activity?): Intent {
            return Intent(activity, SettingsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setUpDataWithView()
        setUpViewListener()
    }

    private fun setUpDataWithView() {
        setUpActivityToolBar(getString(R.string.menu_settings))
        // Settings.canDrawOverlays exists only from API 23, so on older versions the switch keeps
        // its layout default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<SwitchCompat>(R.id.switchAppearOnTop)?.isChecked =
                Settings.canDrawOverlays(this)
        }
        // When the property is absent the whole pop-up row is hidden rather than just its switch.
        if (isMiUi()) {
            findViewById<SwitchCompat>(R.id.switchPopWindow)?.isChecked =
                SharedPreferenceManager.getAppPopUpWindow()
        } else {
            findViewById<RelativeLayout>(R.id.rlPopUp)?.visibility = View.GONE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<SwitchCompat>(R.id.switchPopWindow)?.isChecked =
                SharedPreferenceManager.getAppPopUpWindow()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The switch shows whether the permission was granted, whatever the click set.
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                findViewById<SwitchCompat>(R.id.switchAppearOnTop)?.isChecked =
                    Settings.canDrawOverlays(this)
            }
        }
    }

    private fun isMiUi(): Boolean {
        // getprop prints an empty line for an unset property, so a blank result counts as absent.
        val property = getSystemProperty("ro.miui.ui.version.name")
        return property != null && !property.isBlank()
    }

    private fun goToXiaomiPermissions(context: Context?) {
        // The intent names an exact component in another package and passes this app's package
        // name as extra_pkgname so the editor opens on this app.
        val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
        intent.setClassName(
            "com.miui.securitycenter",
            "com.miui.permcenter.permissions.PermissionsEditorActivity"
        )
        intent.putExtra("extra_pkgname", context?.packageName)
        context?.startActivity(intent)
    }

    private fun getSystemProperty(propName: String): String? {
        var line: String
        var input: BufferedReader? = null
        try {
            // Runs getprop as a child process and reads only the first line of its output through
            // a 1024-char buffer; any IOException from exec or reading returns null.
            val process = Runtime.getRuntime().exec("getprop $propName")
            input = BufferedReader(InputStreamReader(process.inputStream), 1024)
            line = input.readLine()
            input.close()
        } catch (ex: IOException) {
            return null
        } finally {
            // The finally block closes the reader again, which is harmless after the close in the
            // try but covers the path where reading failed.
            if (input != null) {
                try {
                    input.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return line
    }

    private fun setUpViewListener() {
        findViewById<SwitchCompat>(R.id.switchAppearOnTop).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The switch is forced on before leaving; onActivityResult later sets it to the
                // permission that was actually granted.
                findViewById<SwitchCompat>(R.id.switchAppearOnTop).isChecked = true
                // The "package:" URI opens the overlay setting for this app instead of the list of
                // all apps.
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(
                        "package:$packageName"
                    )
                )
                startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
            }
        }
        findViewById<SwitchCompat>(R.id.switchPopWindow).setOnClickListener {
            // The preference is stored as true before the editor opens and is never read back from
            // it, so it stays true whatever the user does there.
            findViewById<SwitchCompat>(R.id.switchPopWindow).isChecked = true
            SharedPreferenceManager.setAppPopUpWindow(true)
            goToXiaomiPermissions(this)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }
}
