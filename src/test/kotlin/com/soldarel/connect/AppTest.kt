package com.soldarel.connect

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.authentication.LoginActivity
import com.soldarel.connect.activity.authentication.OtpVerificationActivity
import com.soldarel.connect.model.user.CreateAccountRequest
import com.soldarel.connect.model.user.User
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.stub.server.StubServer
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_otp_verification.*
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

/**
 * Base of the app's tests: the backend replacement runs in-process on the port the build's settings name, and the
 * app's RxJava calls run on the calling thread, so each user action has its answer shown when it returns.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val server: StubServer by lazy { StubServer(URL(BuildConfig.API_BASE_URL).port).start() }
        private val mobiles = AtomicLong(7000000000L + System.currentTimeMillis() % 100000 * 10000)
    }

    val api: ApiInterface get() = RetrofitApiClient.createService(ApiInterface::class.java)

    @Before
    fun startBackend() {
        server
        // An installed app always has a signing certificate; the OTP screens hash it for the SMS Retriever.
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature("3082"))
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun resetSchedulers() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    fun newMobile() = mobiles.incrementAndGet().toString()

    /** Registers [mobile] on the server, as account creation does. */
    fun register(mobile: String, name: String = "Test Parent") {
        val user = User(name, mobile, "en", "", "parent@example.com", "Female", "1990-01-01T00:00:00.000Z", 91)
        api.callCreateAccount(CreateAccountRequest(user, "hash")).blockingFirst()
    }

    /** Signs a new (or the given) account in through the login and OTP screens and opens the dashboard. */
    fun signIn(mobile: String = newMobile().also { register(it) }): MainActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.editTextMobileNo.setText(mobile)
        login.onRequestOtpButtonClick(View(login))
        val otp = open(OtpVerificationActivity::class.java)
        otp.buttonVerifyOtp.performClick()
        idle()
        return open(MainActivity::class.java)
    }

    /** Runs what is queued on the main thread, delayed posts included. */
    fun idle() = shadowOf(Looper.getMainLooper()).runToEndOfTasks()

    /** The last started intent for [cls] (earlier ones, such as the phone-number hint picker, are passed over). */
    fun started(cls: Class<out Activity>): Intent? {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var intent = application.nextStartedActivity
        while (intent != null && intent.component?.className != cls.name) intent = application.nextStartedActivity
        return intent
    }

    /** Checks that [cls] was started and opens it as Android would. */
    fun <T : Activity> open(cls: Class<T>): T {
        val intent = started(cls)
        assertNotNull("${cls.simpleName} was not started", intent)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** The view of one holder of [list]'s adapter bound to row [first] and then, as scrolling recycles it, to row [second]. */
    @Suppress("UNCHECKED_CAST")
    fun recycled(list: RecyclerView, first: Int, second: Int): View {
        val rows = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = rows.createViewHolder(list, rows.getItemViewType(second))
        rows.bindViewHolder(holder, first)
        rows.bindViewHolder(holder, second)
        return holder.itemView
    }

    private val slowNetwork = TestScheduler()

    /** From here on the app's requests wait, as on a slow network, until [releaseRequests] lets them answer. */
    fun holdRequests() = RxJavaPlugins.setIoSchedulerHandler { slowNetwork }

    /** Lets the held requests (and any made since) answer on the calling thread, then runs the main thread. */
    fun releaseRequests() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        slowNetwork.triggerActions()
        idle()
    }

    /** Leaves [screen] while its held requests wait, lets them answer, and comes back to it. */
    fun <T : Activity> leaveWhileLoading(screen: ActivityController<T>): T {
        screen.pause().stop()
        releaseRequests()
        return screen.restart().start().resume().get()
    }
}
