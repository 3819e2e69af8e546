/*
 * Drives the sign-in, OTP, account creation, dashboard and logout screens under Robolectric
 * against a stub server whose backend accounts, OTPs and members the tests read and change
 * directly. Each test builds a screen, calls its click handlers or clicks its views, runs queued
 * work with idle(), and then checks the activity started next and the stored state: the login
 * flag, App.authToken and the account's token on the server. The private helpers request an OTP,
 * read the four OTP boxes, lay out a list so a row can be clicked, read bound row text and press
 * the latest dialog's positive button.
 */
package com.soldarel.connect

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.activity.MyAccountActivity
import com.soldarel.connect.activity.MyActivitiesActivity
import com.soldarel.connect.activity.MyCertificatesActivity
import com.soldarel.connect.activity.MyInvoicesActivity
import com.soldarel.connect.activity.MyPrescriptionsActivity
import com.soldarel.connect.activity.MyRecordsActivity
import com.soldarel.connect.activity.WebViewActivity
import com.soldarel.connect.activity.authentication.CreateAccountActivity
import com.soldarel.connect.activity.authentication.LoginActivity
import com.soldarel.connect.activity.authentication.OtpVerificationActivity
import com.soldarel.connect.base.App
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.fragments.AccountFragment
import com.soldarel.connect.fragments.ActivitiesFragment
import com.soldarel.connect.fragments.HomeFragment
import com.soldarel.connect.imagepicker.model.Config
import com.soldarel.connect.imagepicker.model.Image
import com.soldarel.connect.imagepicker.ui.imagepicker.ImagePickerActivity
import com.soldarel.connect.stub.server.Member
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_otp_verification.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Jobs 3-6: sign in with an OTP (typed or read from the SMS), create an account, the dashboard, log out. */
class AccountStartTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the login screen, asks an OTP for [mobile] and returns the OTP screen it opens. */
    private fun requestOtp(mobile: String): OtpVerificationActivity {
        // setup() takes the activity through its full start-up, so its views exist before the
        // number is typed.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.editTextMobileNo.setText(mobile)
        // Calls the click handler directly with a throwaway View instead of clicking a button.
        login.onRequestOtpButtonClick(View(login))
        return open(OtpVerificationActivity::class.java)
    }

    /**
     * Joins the four boxes in order, so a filled OTP compares to the server's value as one string
     * and an empty box adds nothing.
     */
    private fun OtpVerificationActivity.boxes() =
        listOf(editTextOne, editTextTwo, editTextThree, editTextFour).joinToString("") { it.text.toString() }

    private fun RecyclerView.row(position: Int): View {
        // Gives the list a fixed 1080px width and up to 8000px of height, then lays it out so row
        // holders exist. A row that still isn't laid out makes the !! fail the test.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The text of view [id] in every row, each bound as the list binds it (horizontal lists lay out one at a time). */
    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.texts(id: Int): List<String> {
        // The cast gives the adapter a concrete holder type so createViewHolder and bindViewHolder
        // can be called on it.
        val rows = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each position gets a fresh holder that is created and bound off-screen, so the result
        // doesn't depend on which rows the list has laid out.
        return (0 until rows.itemCount).map { i ->
            val holder = rows.createViewHolder(this, rows.getItemViewType(i))
            rows.bindViewHolder(holder, i)
            holder.itemView.findViewById<TextView>(id).text.toString()
        }
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * first() throws when no account has this number, so the lookup doubles as a check that the
     * account exists.
     */
    private fun account(mobile: String) = server.backend.accounts.first { it.mobile == mobile }

    @Test
    fun signInWithOtpReadFromSms() {
        val mobile = newMobile().also { register(it) }
        val otp = requestOtp(mobile)
        // The OTP screen already holds the server's code after the request.
        assertEquals(server.backend.otps[mobile], otp.boxes())
        // The boxes are cleared so that only the SMS path below can fill them again.
        listOf(otp.editTextOne, otp.editTextTwo, otp.editTextThree, otp.editTextFour).forEach { it.setText("") }
        val sms = server.backend.otps[mobile]!!
        // Mimics the SMS Retriever's success broadcast, with the code embedded in a message that
        // the app's receiver must pick out.
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your Connect OTP is $sms. FA+9qCX9VSu"))
        idle()
        assertEquals(sms, otp.boxes())
        // A successful sign-in starts the main screen, sets the login flag and keeps the server's
        // token.
        assertNotNull(started(MainActivity::class.java))
        assertTrue(SharedPreferenceManager.getUserLoginFlag(app))
        assertEquals(account(mobile).authToken, App.authToken)
    }

    @Test
    fun signInRefusesShortNumberWrongOtpAndSendsNewNumbersToCreateAccount() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Nine digits: rejected with a toast before any OTP screen opens.
        login.editTextMobileNo.setText("987654321")
        login.onRequestOtpButtonClick(View(login))
        assertEquals(login.getString(R.string.error_invaild_mobile_no), lastToast())
        assertNull(started(OtpVerificationActivity::class.java))

        val unknown = newMobile()
        login.editTextMobileNo.setText(unknown)
        login.onRequestOtpButtonClick(View(login))
        // A number with no account goes to account creation with the number carried over.
        val create = open(CreateAccountActivity::class.java)
        assertEquals(unknown, create.findViewById<EditText>(R.id.editTextMobileNo).text.toString())

        val mobile = newMobile().also { register(it) }
        val otp = requestOtp(mobile)
        // "0000" is taken as a wrong code; the server issues no token and the main screen never
        // starts.
        listOf(otp.editTextOne, otp.editTextTwo, otp.editTextThree, otp.editTextFour).forEach { it.setText("0") }
        otp.buttonVerifyOtp.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(otp.getString(R.string.hint_invaild_otp), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(started(MainActivity::class.java))
        assertNull(account(mobile).authToken)
    }

    @Test
    fun createAccountWithPhotoThenDashboard() {
        val mobile = newMobile()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.editTextMobileNo.setText(mobile)
        login.onRequestOtpButtonClick(View(login))
        val create = open(CreateAccountActivity::class.java)

        // Each click reports only the first rule that fails, in order name, email, gender, and no
        // account exists until all of them pass.
        create.onRegisterButtonClick(View(create))
        assertEquals(create.getString(R.string.error_name), lastToast())
        create.findViewById<EditText>(R.id.editTextName).setText("Meera Shah")
        create.findViewById<EditText>(R.id.editTextEmail).setText("meera@")
        create.onRegisterButtonClick(View(create))
        assertEquals(create.getString(R.string.error_valid_email), lastToast())
        create.findViewById<EditText>(R.id.editTextEmail).setText("meera@example.com")
        create.onRegisterButtonClick(View(create))
        assertEquals(create.getString(R.string.error_valid_gender), lastToast())
        assertTrue(server.backend.accounts.none { it.mobile == mobile })

        create.findViewById<View>(R.id.radioFemale).performClick()
        create.findViewById<View>(R.id.textViewDob).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so (1990, 4, 17) is 17 May and shows as "17/05/1990".
        picker.updateDate(1990, 4, 17)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("17/05/1990", create.findViewById<TextView>(R.id.textViewDob).text.toString())
        val spinner = create.findViewById<Spinner>(R.id.spinnerLanguage)
        // Chooses the language by its label; first() fails if "Hindi" isn't offered.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == "Hindi" })
        // The languages come from the server's settings, which answer nothing else (no other family's data).
        assertEquals(404, api.callAvailableLanguages("families").blockingFirst().code())

        // Granted in advance so that tapping the photo starts ImagePickerActivity, which the next
        // line requires.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        create.findViewById<View>(R.id.imageViewProfilePic).performClick()
        val request = started(ImagePickerActivity::class.java)!!
        // The nanoTime suffix keeps the name unique across runs. The 64 bytes (0..63) only need to
        // exist, not form a real image.
        val file = File(app.cacheDir, "me${System.nanoTime()}.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Hands the file back to the create screen as if the picker had returned it.
        shadowOf(create).receiveResult(request, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(Config.EXTRA_IMAGES, arrayListOf(Image(0, file.name, file.path))))
        // Waits up to 20 seconds, sleeping 50ms and running queued work each time, until the
        // latest dialog closes. A timeout doesn't fail here, but the profileImage check below
        // does.
        val end = System.currentTimeMillis() + 20000
        while (ShadowDialog.getLatestDialog()?.isShowing == true && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }

        create.onRegisterButtonClick(View(create))
        val otp = open(OtpVerificationActivity::class.java)
        // Verifies without typing, relying on the boxes the OTP screen fills itself.
        otp.buttonVerifyOtp.performClick()
        idle()
        assertNotNull(started(MainActivity::class.java))
        val saved = account(mobile)
        // The spinner's "Hindi" is stored as the locale tag "hi-IN".
        assertEquals(listOf("Meera Shah", "meera@example.com", "Female", "hi-IN"),
            listOf(saved.name, saved.email, saved.gender, saved.language))
        assertEquals(AppAndroidUtils.getUTCDateFromyyyyMMdd("1990-05-17"), saved.dob)
        assertTrue(saved.profileImage, saved.profileImage.endsWith(file.name))
        // single() requires exactly one member under the new account: a "Self" entry that copies
        // the account's name, date of birth and photo.
        val self = server.backend.members.single { it.parentId == saved.id }
        assertEquals(listOf("Meera Shah", "Self", saved.dob, saved.profileImage),
            listOf(self.name, self.relation, self.dob, self.profileImage))
    }

    @Test
    fun dashboardShowsFamilyDoctorsHandoutsAndNavigates() {
        val mobile = newMobile().also { register(it) }
        // Adds a second family member under the account, so the children list holds two rows: self
        // and this one.
        server.backend.members.add(Member(mobile.takeLast(8), account(mobile).id, "Kabir Rao", "Male",
            "2019-03-15T00:00:00.000Z", "Son"))
        val main = signIn(mobile)
        val children = main.findViewById<RecyclerView>(R.id.recyclerViewChildren)
        assertEquals(2, children.adapter!!.itemCount)
        val doctors = main.findViewById<RecyclerView>(R.id.recyclerViewDoctors).texts(R.id.textViewDoctorName)
        // Checked with contains and in any order, since the row text may carry more than the name.
        assertTrue(doctors.toString(), listOf("Anjali Deshpande", "Rohan Kulkarni").all { d -> doctors.any { it.contains(d) } })
        val handouts = main.findViewById<RecyclerView>(R.id.recyclerViewHandouts)
        val firstThree = listOf("Fever in children", "Caring for your newborn", "Starting solid foods")
        // Five handouts exist on the server (see below), but the dashboard lists only the first
        // three.
        assertEquals(firstThree, handouts.texts(R.id.textViewTitle))

        // Back from a patient's hub with a change reloads the dashboard; the shared handout list holds each once.
        children.row(0).performClick()
        // The tapped child is the selected one (for the chat's records), not the last row bound.
        assertEquals("Kabir Rao", SharedPreferenceManager.getSelectedChildName())
        // An OK result from the patient hub makes the dashboard reload.
        shadowOf(main).receiveResult(started(MedicalHistoryActivity::class.java)!!, Activity.RESULT_OK, null)
        idle()
        // After the reload the shared list still holds five, not ten, and the dashboard still
        // shows the same three titles.
        assertEquals(5, BaseFragment.handoutList.size)
        assertEquals(firstThree, handouts.texts(R.id.textViewTitle))

        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = R.id.navigation_activities
        assertTrue(main.currentFragment is ActivitiesFragment && main.currentFragment!!.isVisible)
        val drawer = main.findViewById<RecyclerView>(R.id.list)
        // The drawer list is shown only on the family tab.
        assertFalse(drawer.isShown)
        nav.selectedItemId = R.id.navigation_family
        assertTrue(drawer.isShown)
        drawer.row(MainActivity.MENU_MY_ACTIVITIES).performClick()
        assertNotNull(started(MyActivitiesActivity::class.java))
        // Opening an entry from the drawer hides the drawer again.
        assertFalse(drawer.isShown)
        main.onBackPressed()
        // Back from another tab returns to the visible home fragment.
        assertTrue(main.supportFragmentManager.primaryNavigationFragment.let { it is HomeFragment && it.isVisible })
    }

    @Test
    fun dashboardLeftWhileLoadingShowsFamilyDoctorsAndHandoutsOnReturn() {
        val mobile = newMobile().also { register(it) }
        server.backend.members.add(Member(mobile.takeLast(8), account(mobile).id, "Kabir Rao", "Male",
            "2019-03-15T00:00:00.000Z", "Son"))
        signIn(mobile)
        // Requests are held so that the new main screen is left before its loads complete; on
        // return the children, doctors and three handouts must all be shown.
        holdRequests()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        leaveWhileLoading(controller)
        val main = controller.get()
        assertEquals(2, main.findViewById<RecyclerView>(R.id.recyclerViewChildren).adapter!!.itemCount)
        assertTrue(main.findViewById<RecyclerView>(R.id.recyclerViewDoctors).texts(R.id.textViewDoctorName).isNotEmpty())
        assertEquals(3, main.findViewById<RecyclerView>(R.id.recyclerViewHandouts).adapter!!.itemCount)
    }

    @Test
    fun logoutFromDrawerDropsTheServerToken() {
        val main = signIn()
        val mobile = SharedPreferenceManager.getUserInfo(main).mobile!!
        // The session's key and token are kept before logging out so they can be put back and sent
        // again afterwards.
        val (key, token) = App.apiKey to App.authToken
        main.findViewById<RecyclerView>(R.id.list).row(MainActivity.MENU_LOGOUT).performClick()
        confirm()
        assertNotNull(started(LoginActivity::class.java))
        // Logout clears the token on the server as well as the local login flag.
        assertNull(account(mobile).authToken)
        assertFalse(SharedPreferenceManager.getUserLoginFlag(main))
        App.apiKey = key
        App.authToken = token
        // The server answers 401 to the old token; both values are then blanked so no session
        // carries into later tests.
        assertEquals(401, api.callLogout().blockingFirst().code())
        App.apiKey = ""
        App.authToken = ""
    }

    @Test
    fun logoutFromAccountPage() {
        val main = signIn()
        val user = SharedPreferenceManager.getUserInfo(main)
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.navigation_family
        main.findViewById<View>(R.id.imageViewUser).performClick()
        val page = main.currentFragment as AccountFragment
        assertTrue(page.isVisible)
        // The account page shows the stored user's name and mobile.
        assertEquals(user.name, page.requireView().findViewById<TextView>(R.id.textViewName).text.toString())
        assertEquals(user.mobile, page.requireView().findViewById<TextView>(R.id.textViewMobileNumber).text.toString())
        // The edit icon and the rows open what the drawer's rows of the same names open.
        for ((row, cls) in listOf(R.id.imageViewEditProfile to MyAccountActivity::class.java,
                R.id.textViewMyPrescription to MyPrescriptionsActivity::class.java, R.id.textViewMyRecords to MyRecordsActivity::class.java,
                R.id.textViewMyInvoices to MyInvoicesActivity::class.java, R.id.textViewMyCertificates to MyCertificatesActivity::class.java,
                R.id.textViewTermsCondition to WebViewActivity::class.java)) {
            // Each row has to start its own activity; the class name labels the failing row.
            page.requireView().findViewById<View>(row).performClick()
            assertNotNull(cls.simpleName, started(cls))
        }
        page.requireView().findViewById<View>(R.id.textViewLogout).performClick()
        confirm()
        assertNotNull(started(LoginActivity::class.java))
        // Logging out from the page also drops the server-side token.
        assertNull(account(user.mobile!!).authToken)
    }
}
