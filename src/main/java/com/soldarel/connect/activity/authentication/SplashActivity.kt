/*
 * Shows the launch screen, does a one-time local cleanup, and after one second either checks the
 * server's required version or, when offline, goes straight into the app. Everything starts from
 * setUpDataWithView in onCreate. checkForceUpdate handles its result on the main thread and ends
 * in one of three places: the update dialog, an error dialog, or openNextActivity.
 * openNextActivity picks the login screen or a flavor-specific home screen and finishes the
 * splash. disposableForceUpdate is shared with onStop and onRestart, which drop a pending check
 * when the screen stops and start a fresh one when it returns.
 */
package com.soldarel.connect.activity.authentication

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View

import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.MultiClinicLocationActivity
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.chat.utils.RealmHelper
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager
import com.soldarel.connect.util.version.VersionComprator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : BaseActivity() {
    // Holds the subscription of the latest version check; onStop and onRestart use its disposed
    // state to tell a check that has answered from one that was cut off.
    private var disposableForceUpdate: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        // Only the soldarelConnect flavor shows the app-name text; every other flavor shows llPower
        // and hides the name.
        if (BuildConfig.FLAVOR == "soldarelConnect") {
            llPower?.visibility = View.GONE
            textViewAppName?.visibility = View.VISIBLE
        } else {
            llPower?.visibility = View.VISIBLE
            textViewAppName?.visibility = View.GONE
        }

        // The label reads versionName from the package manager at run time, while the update check
        // below compares against BuildConfig.VERSION_NAME instead.
        val versionName: String = packageManager.getPackageInfo(packageName, 0).versionName
        textViewAppName.text = resources.getString(R.string.app_name) + " " + versionName

        /* Delete user table from realm data base if need */
        val mapRealmDeleteStr: String = SharedPreferenceManager.getRealmDelete(this@SplashActivity)
        // The cleanup runs while the stored marker is empty. Writing the marker right after means
        // later launches skip it, so the user table is cleared at most once until that preference
        // is reset.
        if (mapRealmDeleteStr.isEmpty()) {
            // delete user table
            RealmHelper.getInstance().deleteUserTable()
            // update value of mapRealmDelete as user_table_deleted
            SharedPreferenceManager.setRealmDelete(this@SplashActivity, "user_table_deleted")
        }

        // Handler() here is bound to the main looper, so the lambda runs on the UI thread 1000 ms
        // after setup, which keeps the splash visible for at least a second.
        Handler().postDelayed({
            // Without a network the version check is skipped and the app opens as if no update
            // were needed.
            if (AppAndroidUtils.isNetWorkAvailableNoMsg()) {
                checkForceUpdate()
            } else {
                openNextActivity()
            }

        }, 1000)
    }

    /**
     * Check for the force update
     */
    private fun checkForceUpdate() {
        val api = RetrofitApiClient.createService(ApiInterface::class.java)
        // subscribeOn(io) runs the request off the main thread wherever it sits in the chain, and
        // observeOn(mainThread) brings the reply back so dialogs and activity starts run on the UI
        // thread.
        disposableForceUpdate = api.getForceUpdate()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    when {
                        // A 2xx reply is split on the body's version field, and any other response
                        // code shows the error dialog without navigating.
                        result.isSuccessful -> {
                            when {
                                !result.body()?.version.isNullOrEmpty() -> {
                                    // Only a positive compare result, taken as the server version
                                    // being newer than this build, leads to the update dialog;
                                    // otherwise the app continues.
                                    if (VersionComprator().compare(result.body()?.version, BuildConfig.VERSION_NAME) > 0) {
                                        // If App version is smaller then need to update the app
                                        try {
                                            // If the dialog cannot be shown, the error is only
                                            // logged and the screen stays on the splash.
                                            showVersionUpdateDialog()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        //next step
                                        openNextActivity()
                                    }
                                }
                                // No version to compare: go on as when no update is needed.
                                else -> openNextActivity()
                            }
                        }
                        else -> showErrorDialog()
                    }
                }, { error ->
                    error.printStackTrace()
                    // Transport errors end the same way as a non-2xx reply: an error dialog and no
                    // navigation.
                    showErrorDialog()
                })
    }

    /**
     * Update the version from the google play store if need
     */
    private fun showVersionUpdateDialog() {
        val builder = AlertDialog.Builder(this@SplashActivity, R.style.AlertDialogTheme)
        builder.setTitle(getString(R.string.version_update_title))
        builder.setMessage(getString(R.string.version_check_message))
        // Back presses and outside touches do not close the dialog, so only its two buttons do.
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.update)) { _, _ ->
            try {
                val playBrowseIntent = Intent(Intent.ACTION_VIEW)
                // The store page is addressed by this app's own package name, so each flavor opens
                // its own listing.
                val playStoreUrl = "https://play.google.com/store/apps/details?id=$packageName"
                playBrowseIntent.data = Uri.parse(playStoreUrl)
                playBrowseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                playBrowseIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                playBrowseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // If no app can handle the view intent, the caught exception skips finish() and
                // the splash stays open.
                startActivity(playBrowseIntent)
                finish()
            } catch (ignored: ActivityNotFoundException) {
            }
        }
        // Cancelling dismisses the dialog and finishes the splash without opening any other
        // screen.
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            dialog.cancel()
            finish()
        }
        builder.create().show()
    }

    // Routes by the saved login flag: logged-in users go to the home screen and others to
    // PreLoginActivity. finish() runs in both cases so the splash leaves the back stack.
    private fun openNextActivity() {
        if (SharedPreferenceManager.getUserLoginFlag(this@SplashActivity)) {
            openDashboardActivity()
        } else {
            val intent = Intent(this@SplashActivity, PreLoginActivity::class.java)
            startActivity(intent)
        }
        finish()
    }

    /**
     * Open the dashboard activity based on the build flavor
     */
    private fun openDashboardActivity() {
        // The flavors named in this chain all open MultiClinicLocationActivity, and any other
        // flavor opens MainActivity; apart from the target, the branches are the same.
        if (BuildConfig.FLAVOR == "greenfieldMedical") {
            val mainIntent = Intent(this@SplashActivity, MultiClinicLocationActivity::class.java)
            // CLEAR_TASK with NEW_TASK empties the current task before the home screen starts, so
            // pressing back from it cannot return to the splash.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(mainIntent)
            startFwdAnimation(this@SplashActivity)

        } else if (BuildConfig.FLAVOR == "doctorJohnDoe") {
            val mainIntent = Intent(this@SplashActivity, MultiClinicLocationActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(mainIntent)
            startFwdAnimation(this@SplashActivity)

        } else if (BuildConfig.FLAVOR == "doctorAlexRoe") {
            val mainIntent = Intent(this@SplashActivity, MultiClinicLocationActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(mainIntent)
            startFwdAnimation(this@SplashActivity)

        } else if (BuildConfig.FLAVOR == "doctorMaria") {
            val mainIntent = Intent(this@SplashActivity, MultiClinicLocationActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(mainIntent)
            startFwdAnimation(this@SplashActivity)

        } else if (BuildConfig.FLAVOR == "lakeviewCare") {
            val mainIntent = Intent(this@SplashActivity, MultiClinicLocationActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(mainIntent)
            startFwdAnimation(this@SplashActivity)

        } else if (BuildConfig.FLAVOR == "brightpathHealth") {
            val mainIntent = Intent(this@SplashActivity, MultiClinicLocationActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(mainIntent)
            startFwdAnimation(this@SplashActivity)

        } else if (BuildConfig.FLAVOR == "sunriseRehab") {
            val mainIntent = Intent(this@SplashActivity, MultiClinicLocationActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(mainIntent)
            startFwdAnimation(this@SplashActivity)

        } else if (BuildConfig.FLAVOR == "pinecrestBrain") {
            val mainIntent = Intent(this@SplashActivity, MultiClinicLocationActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(mainIntent)
            startFwdAnimation(this@SplashActivity)

        } else {
            val mainIntent = Intent(this@SplashActivity, MainActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(mainIntent)
            startFwdAnimation(this@SplashActivity)
        }
    }

    override fun onStop() {
        super.onStop()
        // Disposing drops a pending version-check result, so no dialog or navigation fires after
        // the screen stops; onRestart asks again. A check that has answered is forgotten here.
        if (disposableForceUpdate?.isDisposed == true) disposableForceUpdate = null
        disposableForceUpdate?.dispose()
    }

    override fun onRestart() {
        super.onRestart()
        // Only a check cut off by onStop is still held here.
        if (disposableForceUpdate?.isDisposed == true) checkForceUpdate()
    }

}
