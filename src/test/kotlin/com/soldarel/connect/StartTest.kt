package com.soldarel.connect

import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.authentication.LoginActivity
import com.soldarel.connect.activity.authentication.SplashActivity
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

/** Job 1: the start routes by the version check and the sign-in state. */
class StartTest : AppTest() {

    @Test
    fun newUserReachesLogin() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle()
        assertNotNull(started(LoginActivity::class.java))
    }

    @Test
    fun signedInUserReachesDashboard() {
        signIn()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle()
        assertNotNull(started(MainActivity::class.java))
    }
}
