/*
 * Hosts the signed-in app shell: a sliding left drawer built from indexed menu entries, a bottom
 * navigation bar that swaps fragments, and a toolbar. onCreate loads the stored user and the title
 * and icon arrays, then builds the drawer header and list, shows the home fragment and, on Xiaomi
 * devices, asks for the overlay permission. Drawer taps reach onItemSelected as adapter positions
 * matched against the companion constants, and bottom-bar taps reach onNavigationItemSelected.
 * Logout runs a Retrofit call whose Disposable is kept in a field and disposed in onStop. Back
 * presses close the drawer, return to home, or need a second press to exit.
 */
package com.soldarel.connect.activity

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.menu.DrawerAdapter
import com.soldarel.connect.menu.DrawerItem
import com.soldarel.connect.menu.SimpleItem
import com.soldarel.connect.menu.SpaceItem
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "EXTENSION_SHADOWED_BY_MEMBER", "RedundantQualifiedName")
class MainActivity : BaseActivity(), DrawerAdapter.OnItemSelectedListener,
        BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Stays null until onCreate injects the drawer, so every use goes through a safe call and does
     * nothing while it is null.
     */
    private var slidingRootNav: SlidingRootNav? = null
    /**
     * Each value is both an index into screenTitles and screenIcons and the adapter position that
     * getMenuItemList gives the entry. The missing values 7, 12 and 17 are the positions taken by
     * the three SpaceItem rows, so adding or removing a row shifts every later constant.
     */
    companion object {
        val MENU_MY_ACCOUNT = 0
        val MENU_MY_FAMILY = 1
        val MENU_MY_PRESCRIPTIONS = 2
        val MENU_MY_RECORDS = 3
        val MENU_MY_INVOICES = 4
        val MENU_MY_CERTIFICATES = 5
        val MENU_MY_ACTIVITIES = 6

        val MENU_SETTINGS = 8
        val MENU_INVITE_YOUR_FRIENDS = 9
        val MENU_FEEDBACK = 10
        val MENU_WRITE_REVIEW = 11

        val MENU_ABOUT_US = 13
        val MENU_TERMS_AND_CONDITIONS = 14
        val MENU_PRIVACY_POLICY = 15
        val MENU_VERSION = 16

        val MENU_LOGOUT = 18
    }

    /**
     * Set by the first back press on the home fragment and cleared 2000 ms later. A second press
     * while it is true finishes the activity.
     */
    private var doubleBackToExitPressedOnce: Boolean = false
    /**
     * Filled from a TypedArray in loadScreenIcons. A slot is null when its resource id resolves to
     * 0.
     */
    private var screenIcons: Array<Drawable?>? = null
    private var screenTitles: Array<String>? = null
    private var loginAuth: FirebaseAuth? = null
    /**
     * Starts as an empty Data and is replaced in onCreate before setUpNavHeader reads it.
     */
    private var userData: Data = Data()

    /**
     * Kept only so that onStop can dispose an unfinished logout request.
     */
    private var disposableLogout: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        loginAuth = FirebaseAuth.getInstance()
        userData = SharedPreferenceManager.getUserInfo(this)
        // withSavedState restores whether the drawer was open across recreation. Content taps are
        // blocked while the menu is open.
        slidingRootNav = SlidingRootNavBuilder(this)
                .withToolbarMenuToggle(findViewById<Toolbar>(R.id.toolbar))
                .withMenuOpened(false)
                .withContentClickableWhenMenuOpened(false)
                .withSavedState(savedInstanceState)
                .withMenuLayout(R.layout.menu_left_drawer)
                .inject()
        // Both arrays must be loaded before initMenu, because createItemFor reads them by
        // position.
        screenTitles = loadScreenTitles()
        screenIcons = loadScreenIcons()
        setUpNavHeader()
        initMenu()
        viewInit()
        replaceWithHomeFragment()
        askMIUserPermission()
    }

    private fun askMIUserPermission() {
        // Exact, case-sensitive comparison with the manufacturer string, so only devices reporting
        // exactly "Xiaomi" get the prompt.
        if (android.os.Build.MANUFACTURER == "Xiaomi") {
            // The check runs 500 ms after onCreate rather than inline.
            android.os.Handler().postDelayed({
                // Settings.canDrawOverlays exists only from API 23, so older devices skip the
                // prompt.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this@MainActivity)) {
                        AppAndroidUtils.openAlertDialog(this@MainActivity, "Required Permission",
                                "Enable the Appear on top permission. \nThis permission allows an app to show things on top of other apps for the Incoming & Outgoing Call", object : AppAndroidUtils.Companion.OnAlertDialogSelectListener {
                            override fun onPositiveButtonClick() {
                                try {
                                    // The "package:" URI opens the overlay setting for this app's
                                    // own package.
                                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + packageName))
                                    startActivityForResult(intent, SettingsActivity.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
                                } catch (ex: java.lang.Exception) {
                                    ex.printStackTrace()
                                }
                            }

                        })
                    }
                }
            }, 500)
        }
    }

    private fun initMenu() {
        val adapter = DrawerAdapter(getMenuItemList())
        adapter.setListener(this)
        // Nested scrolling is turned off, so the list does not take part in nested scroll
        // handling.
        val list = findViewById<RecyclerView>(R.id.list)
        list.isNestedScrollingEnabled = false
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    private fun setUpNavHeader() {
        // With no stored image URL, the bundled user_img drawable is loaded instead.
        if (!userData.profile_image.isNullOrEmpty()) {
            Glide.with(this).load(userData.profile_image).into(findViewById<CircleImageView>(R.id.imageViewUser))
        } else {
            Glide.with(this).load(R.drawable.user_img).into(findViewById<CircleImageView>(R.id.imageViewUser))
        }
        // A null or empty name falls back to the admin string.
        if (!userData.name.isNullOrEmpty()) {
            findViewById<TextView>(R.id.textViewName)?.text = userData.name
        } else {
            findViewById<TextView>(R.id.textViewName)?.text = getString(R.string.admin)
        }
        // A null or empty mobile number hides the row entirely rather than showing a blank line.
        if (userData.mobile.isNullOrEmpty()) {
            findViewById<TextView>(R.id.textViewMobileNumber)?.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.textViewMobileNumber)?.text = userData.mobile
            findViewById<TextView>(R.id.textViewMobileNumber)?.visibility = View.VISIBLE
        }
        // Tapping the avatar opens the account fragment in place. The MENU_MY_ACCOUNT drawer entry
        // opens an activity instead.
        findViewById<View>(R.id.imageViewUser)?.setOnClickListener {
            slidingRootNav?.closeMenu()
            replaceWithAccountFragment()
        }
    }

    /**
     * Positions follow list order: 0–6 are items, 7 a spacer, 8–11 items, 12 a spacer, 13–16
     * items, 17 a spacer and 18 logout, matching the companion constants.
     */
    private fun getMenuItemList(): MutableList<DrawerItem<*>> {
        return mutableListOf(
                createItemFor(MENU_MY_ACCOUNT),
                createItemFor(MENU_MY_FAMILY),
                createItemFor(MENU_MY_PRESCRIPTIONS),
                createItemFor(MENU_MY_RECORDS),
                createItemFor(MENU_MY_INVOICES),
                createItemFor(MENU_MY_CERTIFICATES),
                createItemFor(MENU_MY_ACTIVITIES),

                SpaceItem(24),

                createItemFor(MENU_SETTINGS),
                createItemFor(MENU_INVITE_YOUR_FRIENDS),
                createItemFor(MENU_FEEDBACK),
                createItemFor(MENU_WRITE_REVIEW),

                SpaceItem(24),

                createItemFor(MENU_ABOUT_US),
                createItemFor(MENU_TERMS_AND_CONDITIONS),
                createItemFor(MENU_PRIVACY_POLICY),
                createItemFor(MENU_VERSION),

                SpaceItem(24),

                createItemFor(MENU_LOGOUT)
        )
    }

    private fun viewInit() {

        // The cast requires the toolbar to exist inside a RelativeLayout. A null or different
        // params type throws here.
        val params = findViewById<Toolbar>(R.id.toolbar)?.layoutParams as RelativeLayout.LayoutParams
        // Build flavor check: app name compared with the flavor that uses the text title
        if ("sampleapp" == "mainapp"){
            params.height = 150
            findViewById<TextView>(R.id.textViewToolbarTitle)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.textViewToolbarTitle)?.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imageViewAppLogo)?.visibility = View.GONE
            this.findViewById<BottomNavigationView>(R.id.bottomNav).menu.removeItem(R.id.navigation_services)
            this.findViewById<BottomNavigationView>(R.id.bottomNav).menu.removeItem(R.id.navigation_departments)
        }else{
            // Taller toolbar with the logo image shown and the text title hidden.
            params.height = 180
            findViewById<TextView>(R.id.textViewToolbarTitle)?.visibility = View.GONE
            findViewById<ImageView>(R.id.imageViewAppLogo)?.visibility = View.VISIBLE
        }
        findViewById<Toolbar>(R.id.toolbar)?.layoutParams  = params

        // Routes bottom-bar selections to onNavigationItemSelected.
        findViewById<BottomNavigationView>(R.id.bottomNav)?.setOnNavigationItemSelectedListener(this)
    }

    // on menu item
    override fun onItemSelected(position: Int) {
        AppAndroidUtils.hideKeyboard(this)
        // The version entry leaves the drawer open, and no branch below matches it, so tapping it
        // only hides the keyboard. Spacer positions also match no branch.
        if (position != MENU_VERSION) {
            slidingRootNav?.closeMenu()
        }
        if (position == MENU_MY_ACCOUNT) {
            openMyAccountActivity()
        } else if (position == MENU_MY_FAMILY) {
            openMyFamilyActivity()
        } else if (position == MENU_MY_PRESCRIPTIONS) {
            openMyPrescriptionsActivity()
        } else if (position == MENU_MY_RECORDS) {
            openMyRecordsActivity()
        } else if (position == MENU_MY_INVOICES) {
            openMyInvoicesActivity()
        } else if (position == MENU_MY_CERTIFICATES) {
            openMyCertificatesActivity()
        } else if (position == MENU_MY_ACTIVITIES) {
            openMyActivitiesActivity()
        } else if (position == MENU_SETTINGS) {
            openSettingsActivity()
        } else if (position == MENU_INVITE_YOUR_FRIENDS) {
            AppAndroidUtils.shareApp(this)
        } else if (position == MENU_FEEDBACK) {
            AppAndroidUtils.sendFeedback(this)
        } else if (position == MENU_WRITE_REVIEW) {
            AppAndroidUtils.rateApp(this)
        } else if (position == MENU_ABOUT_US) {
            openAboutUsActivity()
        } else if (position == MENU_TERMS_AND_CONDITIONS) {
            val url = getString(R.string.hint_app_terms_url)
            val title = getString(R.string.hint_terms_amp_conditions)
            openWebViewActivity(url, title)
        } else if (position == MENU_PRIVACY_POLICY) {
            val url = getString(R.string.hint_app_privacy)
            val title = getString(R.string.hint_privacy_policy)
            openWebViewActivity(url, title)
        } else if (position == MENU_LOGOUT) {
            showLogoutDialog()
        }
    }

    /**
     * Returning true for every id marks the tapped item as selected, even for the family item,
     * which only opens the drawer.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navigation_home -> {
                replaceWithHomeFragment()
            }
            R.id.navigation_services -> {
                replaceWithServicesFragment()
            }
            R.id.navigation_activities -> {
                replaceWithActivitiesFragment()
            }
            R.id.navigation_family -> {
                slidingRootNav?.openMenu()
            }
            R.id.navigation_departments -> {
                replaceWithDepartmentsFragment()
            }
        }
        return true
    }

    private fun showLogoutDialog() {
        AppAndroidUtils.openAlertDialog(this, "Logout?", "Are you sure want to logout?", object : AppAndroidUtils.Companion.OnAlertDialogSelectListener {
            override fun onPositiveButtonClick() {
                // Without a network, the request is never made and the no-internet dialog is shown
                // instead.
                if (AppAndroidUtils.isNetWorkAvailableNoMsg()) {
                    callLogout()
                } else {
        showNoInternetDialog();
                }
            }
        })
    }

    private fun callLogout() {
    showLoader();
        // subscribeOn runs the request on the io scheduler, and observeOn delivers the result on
        // the main thread where the views are touched.
        disposableLogout = RetrofitApiClient.createService(
                ApiInterface::class.java)
                .callLogout()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                    dismissLoader();
                            // Firebase sign-out happens for every HTTP response, successful or
                            // not, but not when the request itself fails in the error callback.
                            loginAuth?.signOut()
                            if (response.isSuccessful) {
                                showToast(response.body()?.message);
                                // A successful logout and a 401 both end in
                                // handleAuthorizationFailed. Other error codes only show the
                                // parsed message and leave the session in place.
                                handleAuthorizationFailed()
                            } else {
                                if (response.code() == 401) {
                    handleAuthorizationFailed();
                                } else {
                                    val mError = ErrorUtils.parseError(response)
                    showAPIErrorDialog(mError.message);
                                }
                            }
                        },
                        { throwable ->
                    dismissLoader();
                    // Network or parsing failures show a generic error dialog, and no sign-out
                    // happens.
                    showErrorDialog();
                        }
                )
    }

    /**
     * Back presses are handled in this order: open drawer, non-home fragment, then the exit check.
     */
    override fun onBackPressed() {
        AppAndroidUtils.hideKeyboard(this)
        // Comparing with false, rather than negating, means a null slidingRootNav skips the close
        // and falls through to the fragment check.
        if (slidingRootNav?.isMenuClosed == false) {
            slidingRootNav?.closeMenu()
        } else {
            // Reference comparison with the home fragment instance held by the base activity.
            if (currentFragment == mHomeFragment) {
                onExit()
            } else {
                replaceWithHomeFragment()
            }
        }
    }

    /**
     * Throws if position is beyond either array, so both resource arrays need at least 19 entries
     * to cover MENU_LOGOUT at 18. Spacer indices 7, 12 and 17 are never read.
     */
    private fun createItemFor(position: Int): DrawerItem<*> {
        return SimpleItem(screenIcons?.get(position), screenTitles?.get(position))
                .withIconTint(color(R.color.Gray_DimGray))
                .withTextTint(color(R.color.black))
                .withSelectedIconTint(color(R.color.Gray_DimGray))
                .withSelectedTextTint(color(R.color.black))
    }

    /**
     * Resolves a color resource to a packed ARGB int for the item tints.
     */
    @ColorInt
    private fun color(@ColorRes res: Int): Int {
        return ContextCompat.getColor(this, res)
    }

    private fun loadScreenTitles(): Array<String> {
        return resources.getStringArray(R.array.ld_activityScreenTitles)
    }

    private fun loadScreenIcons(): Array<Drawable?> {
        val ta = resources.obtainTypedArray(R.array.ld_activityScreenIcons)
        val icons: Array<Drawable?> = arrayOfNulls(ta.length())
        for (i in 0 until ta.length()) {
            // A default of 0 marks an entry that is not a resource reference, and its slot is left
            // null.
            val id = ta.getResourceId(i, 0)
            if (id != 0) {
                icons[i] = ContextCompat.getDrawable(this, id)
            }
        }
        // Recycling releases the TypedArray. It must come after the last read.
        ta.recycle()
        return icons
    }

    private fun onExit() {
        try {
            // Example: the first press at t=0 sets the flag and shows the toast. A second press
            // before t=2000 ms finishes the activity, while a press after the reset starts the
            // cycle again.
            if (doubleBackToExitPressedOnce) {
                finish()
                return
            }
            doubleBackToExitPressedOnce = true
            Toast.makeText(this, resources.getString(R.string.hint_press_again), Toast.LENGTH_SHORT).show()
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStop() {
        super.onStop()
        // Disposing drops a pending logout callback so that it cannot touch the UI after the
        // activity stops. The loader is dismissed because that callback will no longer do it.
        disposableLogout?.dispose()
        dismissLoader()
    }
}
