/*
 * Drives the family screens end to end against the test server in `AppTest`, from adding a member
 * on the dashboard through My Family, merging, the profile tab and the patient hub's tabs.
 * `dashboard` registers a new mobile, seeds the backend with members and signs in. Every other
 * helper then reads that account back through `mobile`, so `dashboard` must run first in each
 * test. The RecyclerView helpers force a layout before reaching for a row. Screens opened by a tap
 * are fetched with `open` or `started`, and `idle` is called after each step so queued work and
 * server replies land before the asserts.
 */
package com.soldarel.connect

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.soldarel.connect.activity.AddPatientActivity
import com.soldarel.connect.activity.AddRecordsActivity
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.activity.MergeFamilyMemberActivity
import com.soldarel.connect.activity.MyFamilyActivity
import com.soldarel.connect.activity.PatientDetailsActivity
import com.soldarel.connect.activity.PatientQRCodeActivity
import com.soldarel.connect.activity.SelectPatientListActivity
import com.soldarel.connect.chat.services.SaveChildListOnFirebaseService
import com.soldarel.connect.chat.utils.FireConstants
import com.soldarel.connect.fragments.CasePaperFragment
import com.soldarel.connect.fragments.GrowthChartFragment
import com.soldarel.connect.imagepicker.model.Config
import com.soldarel.connect.imagepicker.model.Image
import com.soldarel.connect.imagepicker.ui.imagepicker.ImagePickerActivity
import com.soldarel.connect.stub.server.Invoice
import com.soldarel.connect.stub.server.Member
import com.soldarel.connect.util.AppAndroidUtils
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.IOException

/** Jobs 12-15: add a family member, my family, a patient's profile (case paper), the patient hub's tabs. */
class FamilyTest : AppTest() {

    /**
     * Set only by `dashboard`; `family()` and later `signIn` calls read it, so touching them
     * before `dashboard` throws for an uninitialised lateinit.
     */
    private lateinit var mobile: String

    /** Signs in an account whose family holds [names] (the first as "Self", as account creation adds it). */
    private fun dashboard(vararg names: String): MainActivity {
        // Each call registers a fresh number, so a test that calls `dashboard` twice moves
        // `mobile` and `family()` to the second account.
        mobile = newMobile().also { register(it) }
        val account = server.backend.accounts.first { it.mobile == mobile }
        // Ids are the mobile's last seven digits plus the index, so a number ending in 1234567
        // gives "12345670", "12345671". Gender alternates Male, Female by index, and only index 0
        // is "Self".
        names.forEachIndexed { i, name ->
            server.backend.members.add(Member(mobile.takeLast(7) + i, account.id, name, if (i % 2 == 0) "Male" else "Female",
                "2019-0${i + 1}-15T00:00:00.000Z", if (i == 0) "Self" else "Daughter"))
        }
        return signIn(mobile)
    }

    /**
     * Re-queried on every call from the live backend, so it reflects edits made by the app or by
     * the test. Order follows insertion, which `family()[1]` relies on.
     */
    private fun family() = server.backend.members.filter { it.parentId == server.backend.accounts.first { a -> a.mobile == mobile }.id }

    private fun RecyclerView.row(position: Int): View {
        // A RecyclerView in a test has no window to lay it out, so it is measured at 1080 wide and
        // up to 4000 tall and laid out by hand to bind view holders. A position below that height
        // has no holder and the `!!` throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * A `viewId` of 0 taps the whole row; any other id taps that child view inside it.
     */
    private fun RecyclerView.tapRow(position: Int, viewId: Int = 0) =
        row(position).let { if (viewId == 0) it else it.findViewById(viewId) }.performClick()

    /**
     * Binds every adapter position through `row`, so a list taller than the 4000-pixel layout
     * fails here rather than returning fewer names.
     */
    private fun RecyclerView.names(): List<String> = (0 until adapter!!.itemCount).map {
        row(it).findViewById<TextView>(R.id.textViewChildName).text.toString()
    }

    private fun MainActivity.children() = findViewById<RecyclerView>(R.id.recyclerViewChildren)

    private fun MainActivity.openMyFamily(): MyFamilyActivity {
        // `MENU_MY_FAMILY` is used as the menu list position to tap.
        findViewById<RecyclerView>(R.id.list).tapRow(MainActivity.MENU_MY_FAMILY)
        return open(MyFamilyActivity::class.java)
    }

    /**
     * Presses the positive button of whichever dialog opened last, then idles so the action it
     * starts completes.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Hands [screen] a photo as the image picker returns it and waits for its upload to end. */
    private fun pickPhoto(screen: Activity) {
        // `started` gives back the intent the screen launched, which `receiveResult` needs to
        // route the result back to the right request.
        val request = started(ImagePickerActivity::class.java)
        assertNotNull("the image picker was not opened", request)
        // The nanoTime suffix keeps each picked file new even when a test picks twice; the 64
        // bytes are just the values 0 to 63.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "photo${System.nanoTime()}.png")
        file.writeBytes(ByteArray(64) { it.toByte() })
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(Config.EXTRA_IMAGES, arrayListOf(Image(0, file.name, file.path))))
        // Upload runs while a dialog shows, so the loop idles every 50 ms until no dialog is
        // showing or 20 seconds pass. If no dialog ever opens it returns at once.
        val end = System.currentTimeMillis() + 20000
        while (ShadowDialog.getLatestDialog()?.isShowing == true && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }
    }

    private fun firebaseUser(uid: String): Map<*, *>? {
        var value: Map<*, *>? = null
        // The listener fills the captured `value` only after `idle` lets the database deliver. It
        // stays null if the read is cancelled or the node is not a map.
        FireConstants.usersRef.child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.value as? Map<*, *>
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    /**
     * A null `male` leaves both radios untouched. `dob` false skips the date picker, so the
     * validation test can leave either field empty.
     */
    private fun AddPatientActivity.fill(first: String, last: String, male: Boolean?, dob: Boolean, relation: Int) {
        findViewById<EditText>(R.id.editTextFirstName).setText(first)
        findViewById<EditText>(R.id.editTextLastName).setText(last)
        male?.let { findViewById<View>(if (it) R.id.radioMale else R.id.radioFemale).performClick() }
        if (dob) {
            findViewById<View>(R.id.textViewDob).performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            // DatePicker months start at zero, so 4 selects the fifth month, which the dashboard
            // test then reads back as 05 on screen.
            picker.updateDate(2018, 4, 9)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        findViewById<Spinner>(R.id.spinnerRelation).setSelection(relation)
    }

    /**
     * With one member, position 1 of the dashboard tiles opens AddPatientActivity, which is built
     * from the very intent the dashboard sent.
     */
    @Test
    fun addMemberWithPhotoFromTheDashboard() {
        val main = dashboard("Asha")
        assertEquals(2, main.children().adapter!!.itemCount)
        main.children().tapRow(1)
        val request = started(AddPatientActivity::class.java)!!
        val screen = Robolectric.buildActivity(AddPatientActivity::class.java, request).setup().get()
        // The photo tap only reaches the image picker once storage permission is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.onProfilePicImageViewClick(View(screen))
        pickPhoto(screen)
        screen.fill("Ravi", "Kumar", true, true, 2)
        assertEquals("09/05/2018", screen.findViewById<TextView>(R.id.textViewDob).text.toString())
        screen.onSaveButtonClick(View(screen))
        idle()

        val child = family().first { it.name == "Ravi Kumar" }
        assertEquals("Son", child.relation)
        assertEquals("Male", child.gender)
        // Only the year and month prefix is checked, so the stored day is not fixed by this test.
        assertTrue(child.dob.startsWith("2018-05-0"))
        assertTrue(child.profileImage, child.profileImage.startsWith(BuildConfig.S3_PUBLIC_URL))
        assertEquals("Ravi Kumar has been added to your family", lastToast())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
        // Registered for chat under its own name and photo.
        val chatUser = firebaseUser(child.firebaseUid)!!
        assertEquals("Ravi Kumar", chatUser["userName"])
        assertEquals(child.profileImage, chatUser["imagePath"])

        // Returns RESULT_OK to the dashboard on the original request; the dashboard then reloads
        // and shows one more tile, 2 becoming 3.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        idle()
        assertEquals(3, main.children().adapter!!.itemCount)
        // The refreshed family is saved for chat: the new member signs in to the chat account it was registered with.
        val save = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.last()
        val service = Robolectric.buildService(SaveChildListOnFirebaseService::class.java, save).create().startCommand(0, 1)
        idle()
        // After the service runs, the stored member's firebaseUid must equal the uid of the chat
        // user registered during the add.
        assertEquals(chatUser["uid"], family().first { it.name == "Ravi Kumar" }.firebaseUid)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(listOf("Asha", "Ravi Kumar"), main.openMyFamily().findViewById<RecyclerView>(R.id.recyclerViewChildrenList).names())
    }

    @Test
    fun addMemberEndsWhenItsChatIdCannotBeSaved() {
        dashboard("Asha").children().tapRow(1)
        val screen = open(AddPatientActivity::class.java)
        screen.fill("Ravi", "Kumar", true, true, 2)
        // Saving is queued but not yet run. The Rx hook below is installed before `idle`, so only
        // the work that happens after the member is added sees the failing stream.
        screen.onSaveButtonClick(View(screen))
        // The member is added, then the network drops before its chat registration reaches the server.
        val offline = Observable.error<Any>(IOException("offline"))
        // Every Observable assembled while the hook is set is replaced by one that fails with
        // IOException. The hook is global to RxJava, hence the reset right after `idle`.
        RxJavaPlugins.setOnObservableAssembly { offline }
        idle()
        RxJavaPlugins.setOnObservableAssembly(null)
        assertEquals(listOf("Asha", "Ravi Kumar"), family().map { it.name })
        assertEquals("Ravi Kumar has been added to your family", lastToast())
        // Even with the chat step failed, no progress dialog is left open and the screen still
        // closes with the success toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun addMemberNeedsNameGenderBirthDateAndRelation() {
        dashboard("Asha").children().tapRow(1)
        val screen = open(AddPatientActivity::class.java)
        // Each `save()` returns the latest toast, and each `fill` call supplies one more field
        // than the last, so every assert names the next missing field in the order the screen
        // checks them.
        val save = { screen.onSaveButtonClick(View(screen)); lastToast() }
        assertEquals("Please enter first name", save())
        // A single space counts as no last name.
        screen.fill("Ravi", " ", null, false, 0)
        assertEquals("Please enter last name", save())
        screen.fill("Ravi", "Kumar", null, false, 0)
        assertEquals(screen.getString(R.string.error_valid_gender), save())
        screen.fill("Ravi", "Kumar", false, false, 0)
        assertEquals(screen.getString(R.string.error_dob), save())
        // Relation position 0 is rejected, so a real relation needs position 1 or higher.
        screen.fill("Ravi", "Kumar", false, true, 0)
        assertEquals(screen.getString(R.string.error_select_relation), save())
        assertEquals(listOf("Asha"), family().map { it.name })
        assertFalse(screen.isFinishing)
    }

    @Test
    fun myFamilyOpensDetailsQrCodeAndMerges() {
        val main = dashboard("Asha", "Riya")
        val screen = main.openMyFamily()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewChildrenList)
        assertEquals(2, list.adapter!!.itemCount)
        // The merge button shows here with two members; the profile test later expects it hidden
        // with one.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.buttonMergePatient).visibility)

        list.tapRow(1)
        val details = open(PatientDetailsActivity::class.java)
        assertEquals("Riya", details.findViewById<EditText>(R.id.editTextName).text.toString())
        // Tapping the barcode view in a row opens the QR screen instead of details.
        list.tapRow(0, R.id.textViewBarcode)
        val qr = open(PatientQRCodeActivity::class.java)
        assertEquals("Asha", qr.findViewById<TextView>(R.id.textViewPatientName).text.toString())
        assertNotNull(qr.findViewById<ImageView>(R.id.imageViewQRCode).drawable)

        screen.findViewById<View>(R.id.buttonMergePatient).performClick()
        val merge = open(MergeFamilyMemberActivity::class.java)
        // The keep-member spinner offers both members; merging with its default keeps "Asha" and
        // removes "Riya".
        assertEquals(2, merge.findViewById<Spinner>(R.id.spinnerKeepMember).adapter.count)
        merge.findViewById<View>(R.id.buttonMerge).performClick()
        assertEquals(listOf("Asha"), family().map { it.name })
        assertEquals("Riya has been merged into Asha", lastToast())
        assertNotNull(started(MainActivity::class.java))
    }

    @Test
    fun myFamilyRowRecycledShowsOnlyItsOwnRelation() {
        dashboard("Asha", "Riya")
        // Changes the backend copy after sign-in, so a new MainActivity is built to load the
        // altered relation.
        family().first { it.name == "Riya" }.relation = "None of above"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val list = main.openMyFamily().findViewById<RecyclerView>(R.id.recyclerViewChildrenList)
        // The row returned by `recycled` for positions 0 and 1 must show an empty relation for
        // "None of above", not text carried over from the row it reused.
        assertEquals("", recycled(list, 0, 1).findViewById<TextView>(R.id.textViewRelation).text.toString())
    }

    @Test
    fun profileTabEditsPhotoAndRemovesTheMember() {
        val main = dashboard("Asha", "Riya")
        // Gives the member an existing photo so the delete-photo control is present to tap.
        family()[1].profileImage = BuildConfig.S3_PUBLIC_URL + "old.png"
        main.children().tapRow(1)
        val hub = open(MedicalHistoryActivity::class.java)
        hub.findViewById<TabLayout>(R.id.tabLayoutMedicalHistory).getTabAt(0)!!.select()
        idle()
        val name = hub.findViewById<EditText>(R.id.editTextName)
        assertEquals("Riya", name.text.toString())

        // A blank name is rejected by the profile tab with `error_name` and nothing is saved.
        name.setText(" ")
        hub.findViewById<View>(R.id.buttonSave).performClick()
        assertEquals(hub.getString(R.string.error_name), lastToast())
        name.setText("Riya Sharma")
        hub.findViewById<View>(R.id.buttonSave).performClick()
        assertEquals("Riya Sharma", family()[1].name)
        assertEquals("Riya Sharma", hub.findViewById<TextView>(R.id.toolbarTitle).text.toString())

        hub.findViewById<View>(R.id.textViewDeletePhoto).performClick()
        confirm()
        // Deleting the photo stores an empty string and hides the delete control.
        assertEquals("", family()[1].profileImage)
        assertEquals(View.GONE, hub.findViewById<View>(R.id.textViewDeletePhoto).visibility)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        hub.findViewById<View>(R.id.imageViewProfilePic).performClick()
        pickPhoto(hub)
        assertTrue(family()[1].profileImage.startsWith(BuildConfig.S3_PUBLIC_URL + ""))
        assertEquals("Riya Sharma", family()[1].name)

        hub.findViewById<View>(R.id.buttonRemoveFamilyMember).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Riya Sharma"))
        confirm()
        assertEquals(listOf("Asha"), family().map { it.name })
        assertNotNull(started(MainActivity::class.java))
        // Signs in again on the same account to check that the removal persists on the server, and
        // that merging is no longer offered with one member.
        val screen = signIn(mobile).openMyFamily()
        assertEquals(listOf("Asha"), screen.findViewById<RecyclerView>(R.id.recyclerViewChildrenList).names())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.buttonMergePatient).visibility)
    }

    @Test
    fun profileTabLeftWhileLoadingShowsTheMemberOnReturn() {
        dashboard("Asha", "Riya").children().tapRow(1)
        val controller = Robolectric.buildActivity(MedicalHistoryActivity::class.java, started(MedicalHistoryActivity::class.java)).setup()
        // Requests are held so that leaving happens while the profile is still loading;
        // `leaveWhileLoading` then goes back to the screen, which must show the member.
        holdRequests()
        controller.get().findViewById<TabLayout>(R.id.tabLayoutMedicalHistory).getTabAt(0)!!.select()
        idle()
        leaveWhileLoading(controller)
        assertEquals("Riya", controller.get().findViewById<EditText>(R.id.editTextName).text.toString())
    }

    @Test
    fun eachCallerOpensTheHubOnItsTab() {
        // Idles first so the tab the hub selects on launch has been applied before it is read.
        fun MedicalHistoryActivity.tab(): String {
            idle()
            val tabs = findViewById<TabLayout>(R.id.tabLayoutMedicalHistory)
            return tabs.getTabAt(tabs.selectedTabPosition)!!.text.toString()
        }
        val main = dashboard("Asha")
        // The dashboard's member tile, and with one member the "record vitals" / "record lab test" cards.
        main.children().tapRow(0)
        val fromTile = open(MedicalHistoryActivity::class.java)
        assertEquals("Growth & Vitals", fromTile.tab())
        assertTrue(fromTile.supportFragmentManager.findFragmentById(R.id.frameMedicalHistory) is GrowthChartFragment)
        main.findViewById<View>(R.id.cardViewRecordVital).performClick()
        assertEquals("Growth & Vitals", open(MedicalHistoryActivity::class.java).tab())
        main.findViewById<View>(R.id.cardViewRecordLabTest).performClick()
        assertEquals("Lab Trends", open(MedicalHistoryActivity::class.java).tab())

        // With two members the cards go through the member picker.
        val two = dashboard("Asha", "Riya")
        two.findViewById<View>(R.id.cardViewRecordLabTest).performClick()
        val picker = open(SelectPatientListActivity::class.java)
        picker.findViewById<RecyclerView>(R.id.recyclerViewChildrenList).tapRow(1)
        val hub = open(MedicalHistoryActivity::class.java)
        assertEquals("Lab Trends", hub.tab())
        // `selectedChild` is read straight off the class, so the picked member is shared through
        // it rather than through the hub instance.
        assertEquals("Riya", MedicalHistoryActivity.selectedChild.name)
        hub.findViewById<TabLayout>(R.id.tabLayoutMedicalHistory).getTabAt(0)!!.select()
        idle()
        // Tab 0 opens CasePaperFragment here, while the dashboard tile opens the hub on Growth &
        // Vitals with GrowthChartFragment.
        assertTrue(hub.supportFragmentManager.findFragmentById(R.id.frameMedicalHistory) is CasePaperFragment)

        // An upload from the records page comes back to the records page.
        hub.findViewById<TabLayout>(R.id.tabLayoutMedicalHistory).getTabAt(1)!!.select()
        idle()
        val pages = hub.findViewById<ViewPager>(R.id.viewPagerHistory)
        // Page 1 of the pager is set before tapping the add button, and the result carries
        // `tab_type` 1, so the hub must stay on the Records page.
        pages.currentItem = 1
        idle()
        hub.findViewById<View>(R.id.fabAddRecord).performClick()
        shadowOf(hub).receiveResult(started(AddRecordsActivity::class.java), Activity.RESULT_OK, Intent().putExtra("tab_type", 1))
        idle()
        assertEquals("Records", pages.adapter!!.getPageTitle(pages.currentItem))

        // A tap on "Summary & Bill" runs SummaryBillClickListener, which ends on the child's bills from the server.
        synchronized(server.backend) {
            server.backend.invoices.add(Invoice("inv" + System.nanoTime(), MedicalHistoryActivity.selectedChild.id!!, "2024-01-12T10:00:00.000Z", ""))
        }
        // Tab 6 is clicked through its view rather than `select()`, so the tab's click listener
        // runs and sets `instructClicked`.
        hub.findViewById<TabLayout>(R.id.tabLayoutMedicalHistory).getTabAt(6)!!.view.performClick()
        assertTrue(hub.instructClicked)
        assertEquals("Summary & Bill", hub.tab())
        val bills = hub.supportFragmentManager.findFragmentById(R.id.frameMedicalHistory)!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerViewInvoices)
        assertEquals(1, bills.adapter!!.itemCount)
        // The row shows the invoice time as formatted by `getDateFromUTC`, so the expected text
        // follows that helper and the device time zone.
        assertEquals(AppAndroidUtils.getDateFromUTC("2024-01-12T10:00:00.000Z"), bills.row(0).findViewById<TextView>(R.id.textViewDate).text.toString())
    }
}
