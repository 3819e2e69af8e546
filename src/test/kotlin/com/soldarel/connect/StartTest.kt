/*
 * Drives the app's start through SplashActivity under Robolectric and checks where it leads: a new
 * user to the five slides and then to sign-in, a signed-in user to MainActivity, and, when the
 * server reports a newer version, to an update dialog that blocks the route. The server's
 * appVersion is changed per test, so each test that changes it restores "1.0.0" in a finally
 * block, even when an assertion fails.
 */
package com.soldarel.connect

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.authentication.LoginActivity
import com.soldarel.connect.activity.authentication.PreLoginActivity
import com.soldarel.connect.activity.authentication.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 1-2: the start routes by the version check and the sign-in state; a new user sees the slides first. */
class StartTest : AppTest() {

    @Test
    fun newUserSeesSlidesThenLogin() {
        // The screens show their own headers: the theme gives no window action bar.
        assertNull(Robolectric.buildActivity(SplashActivity::class.java).setup().get().supportActionBar)
        idle()
        val slides = open(PreLoginActivity::class.java)
        // The pager and its dot indicator must agree: five slides, one dot per slide.
        assertEquals(5, slides.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals(5, slides.findViewById<LinearLayout>(R.id.layoutDots).childCount)
        // findViewsWithText can also return non-button views carrying the same label, so first {
        // it is Button } keeps only the clickable one.
        val button = ArrayList<View>().also {
            slides.window.decorView.findViewsWithText(it, slides.getString(R.string.label_login), View.FIND_VIEWS_WITH_TEXT)
        }.first { it is Button }
        button.performClick()
        assertNotNull(started(LoginActivity::class.java))
    }

    @Test
    fun splashRoutesOnWithoutAVersionAndAfterACutOffCheck() {
        // With an empty server version the splash must not stop on a prompt but route on to the
        // slides.
        server.backend.appVersion = ""
        try {
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            idle()
            assertNotNull(started(PreLoginActivity::class.java))
        } finally {
            server.backend.appVersion = "1.0.0"
        }
        // Left while the version check is under way, the splash checks again when it comes back.
        holdRequests()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle()
        // Pausing and stopping before the held response is released makes the answer arrive while
        // the splash is in the background, so nothing may be started yet.
        splash.pause().stop()
        releaseRequests()
        assertNull(started(PreLoginActivity::class.java))
        splash.restart().start().resume()
        idle()
        assertNotNull(started(PreLoginActivity::class.java))
    }

    @Test
    fun signedInUserReachesDashboard() {
        // The sign-in happens before the splash is built, so it is in place when the splash
        // routes.
        signIn()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle()
        assertNotNull(started(MainActivity::class.java))
    }

    @Test
    fun newerServerVersionAsksForUpdate() {
        // A version far above the restored "1.0.0", so the splash prompts instead of routing.
        server.backend.appVersion = "99.0.0"
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            assertEquals(splash.getString(R.string.version_check_message), shadowOf(dialog).message)
            assertNull(started(PreLoginActivity::class.java))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            // nextStartedActivity takes the oldest intent started since the last check; since the
            // slides never started, it is the store intent.
            val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals("https://play.google.com/store/apps/details?id=${splash.packageName}", store.dataString)
            assertTrue(splash.isFinishing)
        } finally {
            server.backend.appVersion = "1.0.0"
        }
    }
}
