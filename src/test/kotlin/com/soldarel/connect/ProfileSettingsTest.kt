/*
 * Robolectric tests that drive the profile, mobile-number change, settings, About us, postal
 * address and clinic location screens through their views. Each test then checks both what the
 * screens show and what the in-process test server's backend stored. Tests sign in, then reach a
 * screen by tapping a drawer row through tapRow or by building the activity from its own intent.
 * Activities started for a result are answered with receiveResult, so picker and permission flows
 * finish without a device. Server state is read back from server.backend accounts and members, and
 * some tests edit those objects directly to set up cases such as a dropped session.
 */
package com.soldarel.connect

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.activity.AboutUsActivity
import com.soldarel.connect.activity.AddressActivity
import com.soldarel.connect.activity.ChangeMobileNumberActivity
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.MultiClinicLocationActivity
import com.soldarel.connect.activity.MyAccountActivity
import com.soldarel.connect.activity.MyFamilyActivity
import com.soldarel.connect.activity.PatientDetailsActivity
import com.soldarel.connect.activity.SearchAddressActivity
import com.soldarel.connect.activity.SettingsActivity
import com.soldarel.connect.activity.WebViewActivity
import com.soldarel.connect.activity.authentication.LoginActivity
import com.soldarel.connect.imagepicker.model.Config
import com.soldarel.connect.imagepicker.model.Image
import com.soldarel.connect.imagepicker.ui.imagepicker.ImagePickerActivity
import com.soldarel.connect.model.medicalHistory.GetChildInfoResponse
import com.soldarel.connect.stub.server.Member
import com.soldarel.connect.util.SharedPreferenceManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.net.URL

/** Jobs 7-11: my profile, the mobile number change, settings and About us, the postal address, the clinic location. */
class ProfileSettingsTest : AppTest() {

    /**
     * RecyclerView binds no rows until it is measured and laid out, so the list first gets an
     * exact 1080-pixel width and at most 4000 pixels of height. findViewHolderForAdapterPosition
     * then returns the bound row, and the !! throws if position lies past the rows that fit. A
     * viewId of 0 clicks the whole row; any other id clicks that child view inside it.
     */
    private fun RecyclerView.tapRow(position: Int, viewId: Int = 0) {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        // AT_MOST lets the list choose its own height, and layout reuses that measured height so
        // each row that fit gets placed.
        layout(0, 0, 1080, measuredHeight)
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        (if (viewId == 0) row else row.findViewById(viewId)).performClick()
    }

    /** Taps the drawer row at [position] (MainActivity.MENU_*) and opens the screen it starts. */
    private fun <T : Activity> MainActivity.openFromDrawer(position: Int, cls: Class<T>): T {
        findViewById<RecyclerView>(R.id.list).tapRow(position)
        return open(cls)
    }

    /**
     * Reads a TextView or EditText by id as a String, so assertEquals compares text rather than
     * CharSequence objects.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun editMyProfileIsSavedAndShownBack() {
        // The new number is passed to register before signIn and kept, so later steps can find
        // this account in server.backend.accounts by it.
        val mobile = newMobile().also { register(it) }
        val main = signIn(mobile)
        var screen = main.openFromDrawer(MainActivity.MENU_MY_ACCOUNT, MyAccountActivity::class.java)
        // Before any edit the form shows the account as registered: the name "Test Parent", the
        // signed-in number and the female radio button.
        assertEquals("Test Parent", text(screen, R.id.editTextName))
        assertEquals(mobile, text(screen, R.id.editTextMobileNo))
        assertTrue(screen.findViewById<RadioButton>(R.id.radioFemale).isChecked)

        screen.findViewById<EditText>(R.id.editTextName).setText("Ravi Kumar")
        screen.findViewById<EditText>(R.id.editTextEmail).setText("ravi@example.com")
        screen.findViewById<RadioButton>(R.id.radioMale).performClick()
        // Granted before the tap on profileBody; that tap is then expected to have started
        // ImagePickerActivity, whose result is delivered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.profileBody).performClick()
        // A 64-byte file holding the bytes 0 to 63, named with nanoTime so no two runs share a
        // name. Its bytes are later compared with what the stored image address serves.
        val photo = File(screen.cacheDir, "me${System.nanoTime()}.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Answers the picker as if it returned RESULT_OK with one Image in Config.EXTRA_IMAGES
        // pointing at that file.
        shadowOf(screen).receiveResult(started(ImagePickerActivity::class.java), Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(Config.EXTRA_IMAGES, arrayListOf(Image(0, photo.name, photo.path))))
        // The upload completes off the main thread, so the loop idles the main looper every 50 ms
        // until saved user info has a profile_image or 30 seconds pass. A timeout does not fail
        // here; the address asserts below do.
        val end = System.currentTimeMillis() + 30000
        while (SharedPreferenceManager.getUserInfo(screen).profile_image.isNullOrEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }
        // The save comes only after the wait, and the asserts below expect the account's
        // profileImage to already hold the uploaded file's address.
        screen.findViewById<Button>(R.id.buttonProfile).performClick()
        val account = server.backend.accounts.first { it.mobile == mobile }
        // The stored address is also the failure message. It must start with the public bucket URL
        // plus document/parent/ and end with "/" and the picked file's name.
        assertTrue(account.profileImage, account.profileImage.startsWith(BuildConfig.S3_PUBLIC_URL + "document/parent/"))
        assertTrue(account.profileImage.endsWith("/" + photo.name))
        // Fetching the stored address must return exactly the 64 bytes written above.
        assertArrayEquals(photo.readBytes(), URL(account.profileImage).readBytes())
        assertEquals("Ravi Kumar", account.name)
        assertEquals("ravi@example.com", account.email)
        assertEquals("male", account.gender)
        // No date field is edited in this test, yet the saved dob must be this value.
        assertEquals("1990-01-01T00:00:00.000Z", account.dob)

        // A second drawer tap builds a new MyAccountActivity, which must show the saved name and
        // gender.
        screen = main.openFromDrawer(MainActivity.MENU_MY_ACCOUNT, MyAccountActivity::class.java)
        assertEquals("Ravi Kumar", text(screen, R.id.editTextName))
        assertTrue(screen.findViewById<RadioButton>(R.id.radioMale).isChecked)
    }

    @Test
    fun profileNeedsANameAndAValidSession() {
        val mobile = newMobile().also { register(it) }
        val screen = signIn(mobile).openFromDrawer(MainActivity.MENU_MY_ACCOUNT, MyAccountActivity::class.java)
        val name = screen.findViewById<EditText>(R.id.editTextName)
        // An empty name must put an error on the field and leave the server-side name as
        // registered.
        name.setText("")
        screen.findViewById<Button>(R.id.buttonProfile).performClick()
        assertNotNull(name.error)
        assertEquals("Test Parent", server.backend.accounts.first { it.mobile == mobile }.name)

        // The server-side authToken is cleared, so the next save goes out without a valid session
        // and must end with LoginActivity started.
        server.backend.accounts.first { it.mobile == mobile }.authToken = null
        name.setText("Someone Else")
        screen.findViewById<Button>(R.id.buttonProfile).performClick()
        assertNotNull(started(LoginActivity::class.java))
    }

    @Test
    fun changeMobileNumberMovesTheAccount() {
        val mobile = newMobile().also { register(it) }
        val account = server.backend.accounts.first { it.mobile == mobile }
        // Adds one member tied to the account's id, giving the family list the single row tapped
        // below; its first argument is the number's last 8 digits, e.g. 76543210 for 9876543210.
        server.backend.members.add(Member(mobile.takeLast(8), account.id, "Asha", "Female", "2020-01-01T00:00:00.000Z", "Daughter"))
        val main = signIn(mobile)
        val family = main.openFromDrawer(MainActivity.MENU_MY_FAMILY, MyFamilyActivity::class.java)
        family.findViewById<RecyclerView>(R.id.recyclerViewChildrenList).tapRow(0)
        val details = open(PatientDetailsActivity::class.java)
        details.findViewById<View>(R.id.buttonChangeMobileNumber).performClick()
        val screen = open(ChangeMobileNumberActivity::class.java)
        // The old-number field is prefilled with the account's current number.
        assertEquals(mobile, text(screen, R.id.editTextOldMobileNo))

        val newMobile = newMobile()
        screen.findViewById<EditText>(R.id.editTextNewMobileNo).setText(newMobile)
        screen.findViewById<Button>(R.id.buttonSendOTP).performClick()
        // A valid new number reveals the llVerify block where the OTP is typed.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llVerify).visibility)
        // Types back the OTP the server recorded for the new number, so validation passes.
        screen.findViewById<EditText>(R.id.editTextOTP).setText(server.backend.otps[newMobile])
        screen.findViewById<Button>(R.id.buttonValidateUpdate).performClick()
        // Validation opens a dialog listing the members on the old number, by name and gender; OK
        // confirms the move.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(R.id.textViewOldMobilePatient).text.contains("Asha (Female)"))
        dialog.findViewById<Button>(R.id.buttonOK).performClick()

        // account is the backend's own object, so the move shows on it without a new lookup.
        assertEquals(newMobile, account.mobile)
        val dashboard = open(MainActivity::class.java)
        assertEquals(newMobile, text(dashboard, R.id.textViewMobileNumber))
    }

    @Test
    fun mobileChangeChecksTheNumberAndTheOtp() {
        val mobile = newMobile().also { register(it) }
        val main = signIn(mobile)
        val account = server.backend.accounts.first { it.mobile == mobile }
        // Built straight from its intent with an empty GetChildInfoResponse, without going through
        // the family screens.
        val screen = Robolectric.buildActivity(ChangeMobileNumberActivity::class.java,
            ChangeMobileNumberActivity.getIntent(main, GetChildInfoResponse())).setup().get()
        val newNumber = screen.findViewById<EditText>(R.id.editTextNewMobileNo)
        // A five-digit number is refused: the field gets an error and the OTP block stays GONE.
        newNumber.setText("12345")
        screen.findViewById<Button>(R.id.buttonSendOTP).performClick()
        assertNotNull(newNumber.error)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.llVerify).visibility)

        val newMobile = newMobile()
        newNumber.setText(newMobile)
        screen.findViewById<Button>(R.id.buttonSendOTP).performClick()
        // Chooses whichever of "1111" and "2222" differs from the server's OTP, so the entry is
        // wrong whatever the server picked.
        val wrong = if (server.backend.otps[newMobile] == "1111") "2222" else "1111"
        screen.findViewById<EditText>(R.id.editTextOTP).setText(wrong)
        screen.findViewById<Button>(R.id.buttonValidateUpdate).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<Button>(R.id.buttonOK).performClick()
        // The confirm dialog is a platform AlertDialog and the error an appcompat one, hence the
        // two casts. After "Invalid OTP" the account keeps its old number.
        val error = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Invalid OTP", error.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(mobile, account.mobile)
    }

    @Test
    fun callPermissionSettingsAndAboutUs() {
        val main = signIn()
        // Overlay permission is reported as denied before SettingsActivity opens, so the switch
        // starts off and rlPopUp stays hidden.
        ShadowSettings.setCanDrawOverlays(false)
        val settings = main.openFromDrawer(MainActivity.MENU_SETTINGS, SettingsActivity::class.java)
        val appearOnTop = settings.findViewById<SwitchCompat>(R.id.switchAppearOnTop)
        assertFalse(appearOnTop.isChecked)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.rlPopUp).visibility)
        appearOnTop.performClick()
        // Checking the switch starts the system overlay-permission screen for this package, for a
        // result.
        val request = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals("package:" + settings.packageName, request.intent.dataString)
        // The permission is refused: the switch, forced on by the click, shows it off again.
        assertTrue(appearOnTop.isChecked)
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertFalse(appearOnTop.isChecked)
        // Once the permission reads as granted, a newly opened settings screen shows the switch
        // on.
        ShadowSettings.setCanDrawOverlays(true)
        val granted = main.openFromDrawer(MainActivity.MENU_SETTINGS, SettingsActivity::class.java)
        assertTrue(granted.findViewById<SwitchCompat>(R.id.switchAppearOnTop).isChecked)

        val about = main.openFromDrawer(MainActivity.MENU_ABOUT_US, AboutUsActivity::class.java)
        // The version label must end with BuildConfig.VERSION_NAME; any prefix is allowed.
        assertTrue(text(about, R.id.textViewAppVersion).endsWith(BuildConfig.VERSION_NAME))
        about.findViewById<View>(R.id.textViewTerms).performClick()
        // Terms opens WebViewActivity with ARG_URL equal to the hint_app_terms_url string.
        assertEquals(about.getString(R.string.hint_app_terms_url), started(WebViewActivity::class.java)!!.getStringExtra("ARG_URL"))
    }

    /** Opens the picker that [fieldId] starts (showing [total] rows from the server), filters it by [query] and picks the one row left. */
    private fun pick(address: AddressActivity, fieldId: Int, total: Int, query: String) {
        address.findViewById<View>(fieldId).performClick()
        // The field starts SearchAddressActivity for a result. That activity is built from the
        // same intent, so it gets the caller's extras.
        val request = shadowOf(address).nextStartedActivityForResult
        val search = Robolectric.buildActivity(SearchAddressActivity::class.java, request.intent).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.recyclerViewRegion)
        // Before filtering the list holds total rows; the query must narrow it to exactly one.
        assertEquals(total, list.adapter!!.itemCount)
        search.findViewById<SearchView>(R.id.searchViewRegion).setQuery(query, false)
        assertEquals(1, list.adapter!!.itemCount)
        // The click goes to textViewRegion inside the only row, after which the picker must be
        // finishing.
        list.tapRow(0, R.id.textViewRegion)
        assertTrue(search.isFinishing)
        // Hands the picker's own result code and intent back to AddressActivity, as the system
        // would.
        shadowOf(address).receiveResult(request.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
    }

    @Test
    fun postalAddressWithCountryAndStatePickers() {
        val account = signIn().openFromDrawer(MainActivity.MENU_MY_ACCOUNT, MyAccountActivity::class.java)
        account.findViewById<View>(R.id.textViewAddress).performClick()
        val address = open(AddressActivity::class.java)

        // Tapping the state field before a country is chosen only shows the error_select_country
        // toast.
        address.findViewById<View>(R.id.editTextStates).performClick()
        assertEquals(address.getString(R.string.error_select_country), lastToast())

        // Four countries narrow to India with "ind", then six states for it narrow to Maharashtra
        // with "Mah".
        pick(address, R.id.editTextCountry, 4, "ind")
        assertEquals("India", text(address, R.id.editTextCountry))
        pick(address, R.id.editTextStates, 6, "Mah")
        assertEquals("Maharashtra", text(address, R.id.editTextStates))

        address.findViewById<EditText>(R.id.editTextAddress1).setText("12 Hill Road")
        address.findViewById<EditText>(R.id.editTextAddress2).setText("Flat 4")
        address.findViewById<EditText>(R.id.editTextArea).setText("Bandra")
        address.findViewById<EditText>(R.id.editTextPinCode).setText("40005")
        // onSaveButtonClick is called directly with a throwaway View. A five-digit pin code is
        // refused with the error_pincode toast.
        address.onSaveButtonClick(View(address))
        assertEquals(address.getString(R.string.error_pincode), lastToast())

        // Good input is kept with the account and the form closes; it opens again filled.
        address.findViewById<EditText>(R.id.editTextPinCode).setText("400050")
        address.findViewById<EditText>(R.id.editTextCity).setText("Mumbai")
        address.onSaveButtonClick(View(address))
        assertTrue(address.isFinishing)
        // The signed-in number is read from saved user info to find the account on the server.
        val mobile = SharedPreferenceManager.getUserInfo(address).mobile
        val kept = server.backend.accounts.first { it.mobile == mobile }.address!!
        // The server keeps the address as an object read field by field, with codes rather than
        // names for country and state (IN, MH).
        assertEquals(listOf("12 Hill Road", "400050", "IN", "MH", "Mumbai"),
            listOf("address", "postal_code", "country_code", "state_code", "city").map { kept.get(it).asString })
        account.findViewById<View>(R.id.textViewAddress).performClick()
        val again = open(AddressActivity::class.java)
        // All seven fields reopen filled, with country and state shown by name again.
        assertEquals(listOf("12 Hill Road", "Flat 4", "Bandra", "400050", "India", "Maharashtra", "Mumbai"),
            listOf(R.id.editTextAddress1, R.id.editTextAddress2, R.id.editTextArea, R.id.editTextPinCode, R.id.editTextCountry,
                R.id.editTextStates, R.id.editTextCity).map { text(again, it) })
        // The state picker opens for the kept country.
        pick(again, R.id.editTextStates, 6, "Kar")
        assertEquals("Karnataka", text(again, R.id.editTextStates))
    }

    @Test
    fun clinicLocationPickerOpensByItsIntent() {
        val main = signIn()
        val screen = Robolectric.buildActivity(MultiClinicLocationActivity::class.java,
            MultiClinicLocationActivity.getIntent(main)).setup().get()
        // The list starts with no rows, and cancel must finish the screen.
        assertEquals(0, screen.findViewById<RecyclerView>(R.id.recyclerViewList).adapter!!.itemCount)
        screen.onCancelButtonClick(View(screen))
        assertTrue(screen.isFinishing)
    }
}
