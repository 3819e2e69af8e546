/*
 * Drives the child health screens end to end under Robolectric against the stub server's backend.
 * Each test signs in, adds a child of a chosen age through the API, opens the medical history hub
 * from a dashboard card, and then works its tabs and its review, edit and add screens by clicking
 * views and typing into fields. Results are checked both on screen and in the backend's lists of
 * vitals, lab values, milestone entries and handouts. Child screens report back to their parent
 * when the test passes the started intent and its result code to receiveResult. childId is set by
 * dashboardWithChild and read by later helpers and assertions, so every test that uses it calls
 * that helper first.
 */
package com.soldarel.connect

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.charts.LineChart
import com.soldarel.connect.activity.AddUpdateMilestoneActivity
import com.soldarel.connect.activity.ConnectDevicesActivity
import com.soldarel.connect.activity.DiscoverActivity
import com.soldarel.connect.activity.EditAnthropometryActivity
import com.soldarel.connect.activity.FullScreenGraphActivity
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.activity.OrderLabTestActivity
import com.soldarel.connect.activity.OrderMedicinesActivity
import com.soldarel.connect.activity.ViewAnthropometryActivity
import com.soldarel.connect.activity.WebViewActivity
import com.soldarel.connect.activity.lab.AddLabValueActivity
import com.soldarel.connect.activity.lab.UpdateLabTestValueActivity
import com.soldarel.connect.adapters.OnVaccineListItemClickListener
import com.soldarel.connect.adapters.VaccineListAdapter
import com.soldarel.connect.adapters.lab.AddLabTrendValueAdapter
import com.soldarel.connect.fragments.GrowthChartFragment
import com.soldarel.connect.fragments.LabTrendsFragment
import com.soldarel.connect.fragments.LineGraphFragment
import com.soldarel.connect.imagepicker.model.Config
import com.soldarel.connect.imagepicker.model.Image
import com.soldarel.connect.imagepicker.ui.imagepicker.ImagePickerActivity
import com.soldarel.connect.model.dashboard.AddPatientRequest
import com.soldarel.connect.model.dashboard.Child
import com.soldarel.connect.model.graph.AddAnthropometry
import com.soldarel.connect.model.graph.AddWeightHeightRequest
import com.soldarel.connect.model.lab.LabTrend
import com.soldarel.connect.model.vaccine.VaccineItem
import com.soldarel.connect.stub.server.Backend
import com.soldarel.connect.stub.server.LabValue
import com.soldarel.connect.stub.server.Vital
import com.soldarel.connect.util.SharedPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Jobs 26-31: growth charts, vitals, milestones and vaccines, lab trends, handouts, orders and devices. */
class HealthTest : AppTest() {

    /**
     * Id of the child added by the latest dashboardWithChild call. It is read by addVital and by
     * the backend filters, and reading it before that call throws.
     */
    private lateinit var childId: String

    /** Signs in, adds a child born [months] months ago, and reopens the dashboard, which then lists it. */
    private fun dashboardWithChild(months: Long): MainActivity {
        // The birth date is the given number of months back plus three more days, at the start of
        // that day in the system zone, sent as an ISO-8601 instant string. For example, 30 gives
        // an age of 30 months and 3 days.
        signIn()
        val dob = LocalDate.now().minusMonths(months).minusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant().toString()
        val userId = SharedPreferenceManager.getUserId(RuntimeEnvironment.getApplication())
        // blockingFirst waits for the API response, so the child is in the backend before the next
        // line reads it.
        api.callAddPatient(userId, AddPatientRequest(Child(dob, "Female", "Asha", "", "Daughter", ""))).blockingFirst()
        // The new child is taken as the last member in the backend's list whose parentId is this
        // user.
        childId = server.backend.members.last { it.parentId == userId }.id
        // A fresh MainActivity is built after the child exists, so its first load already includes
        // the child.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    /** Opens the hub from a dashboard card, as the user does with one child. */
    private fun hubFromCard(main: MainActivity, card: Int): MedicalHistoryActivity {
        click(main, card)
        val hub = open(MedicalHistoryActivity::class.java)
        // idle lets the hub's pending work run before the caller reads its views.
        idle()
        return hub
    }

    /**
     * Adds a weight and height record through the API, dated daysAgo days back at the start of
     * that day. The other six measurement fields are sent as empty strings.
     */
    private fun addVital(weight: String, height: String, daysAgo: Long) {
        val date = LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant().toString()
        api.callAddUploadWeightHeight(childId, AddWeightHeightRequest(
            AddAnthropometry(childId, weight, height, "", "", "", "", "", date))).blockingFirst()
    }

    /** Opens the hub from a dashboard card, keeping its controller to leave it and come back. */
    private fun hubScreen(main: MainActivity, card: Int): ActivityController<MedicalHistoryActivity> {
        click(main, card)
        // The hub is built from the intent that the card click started, so it gets the extras the
        // app passed. setup takes it through create, start and resume.
        return Robolectric.buildActivity(MedicalHistoryActivity::class.java, started(MedicalHistoryActivity::class.java)).setup().also { idle() }
    }

    /**
     * The hub shows the fragment for the current tab in frameMedicalHistory; the !! fails the test
     * when none is there.
     */
    private fun hubFragment(hub: MedicalHistoryActivity): Fragment =
        hub.supportFragmentManager.findFragmentById(R.id.frameMedicalHistory)!!

    /**
     * Picks the growth pager page whose ARG_TAB_POSITION argument equals index. first throws when
     * no such page has been created, and !! fails on a page without arguments.
     */
    private fun graphPage(growth: Fragment, index: Int): LineGraphFragment =
        growth.childFragmentManager.fragments.filterIsInstance<LineGraphFragment>()
            .first { it.arguments!!.getInt("ARG_TAB_POSITION") == index }

    /**
     * A child of 30 months with one 12.4 kg weight from ten days ago should get three charts, each
     * with five percentile curves plus the child's own series. The full-screen copy should drop
     * the recording layout but keep its chart data.
     */
    @Test
    fun growthChartHoldsPercentileCurvesAndTheChildsPoints() {
        val main = dashboardWithChild(30)
        addVital("12.4", "88", 10)
        val screen = hubScreen(main, R.id.cardViewRecordVital)
        val hub = screen.get()
        // Left while its charts load, the tab shows them on return.
        tab(hub, 7)
        holdRequests()
        // Only this second tab switch runs with requests held; the earlier switch to the handouts
        // tab loads normally.
        tab(hub, 2)
        leaveWhileLoading(screen)
        val growth = hubFragment(hub) as GrowthChartFragment
        val pager = growth.requireView().findViewById<ViewPager>(R.id.viewPagerGraph)
        assertEquals(3, pager.adapter!!.count)   // Weight, Height, Head Circumference below five years

        val weight = graphPage(growth, 0).requireView()
        assertEquals("Weight", text(weight, R.id.chartName))
        assertEquals("Age (months)", text(weight, R.id.txtViewGraphFooter))
        val sets = weight.findViewById<CombinedChart>(R.id.chart).data!!.lineData.dataSets
        assertEquals(setOf("3rd percentile", "10th percentile", "50th percentile", "90th percentile", "97th percentile"),
            sets.dropLast(1).map { it.label }.toSet())
        val own = sets.last()
        assertEquals("Asha", own.label)
        // The single vital gives a single point, so entry 0 is the 12.4 kg weight.
        assertEquals(12.4f, own.getEntryForIndex(0).y, 0.01f)

        // The full-screen button sits on the growth fragment's own view, not on a pager page.
        growth.requireView().findViewById<View>(R.id.imageBtnFullScreen).performClick()
        val full = open(FullScreenGraphActivity::class.java)
        idle()
        val fullGrowth = full.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as GrowthChartFragment
        // In the full-screen copy the record entry layout is GONE, while the chart still receives
        // data.
        assertEquals(View.GONE, fullGrowth.requireView().findViewById<View>(R.id.recordLayout).visibility)
        assertNotNull(graphPage(fullGrowth, 0).requireView().findViewById<CombinedChart>(R.id.chart).data)
    }

    /**
     * An eight-year-old's vitals go through a full cycle: BMI worked out while typing, a save with
     * all six readings, charts in years, review on seven pages, an edit, and finally a delete.
     */
    @Test
    fun vitalsAreRecordedReviewedEditedAndDeleted() {
        val hub = hubFromCard(dashboardWithChild(8 * 12), R.id.cardViewRecordVital)
        val form = hubFragment(hub).requireView()
        type(form, R.id.editTextWeight, "20")
        type(form, R.id.editTextHeight, "115.3")
        // BMI is weight over height in metres squared: 20 / (1.153 × 1.153) = 20 / 1.329409 ≈
        // 15.044, so the field starts with 15.04 whatever digits follow.
        assertTrue(form.findViewById<EditText>(R.id.editTextBMI).text.startsWith("15.04"))
        type(form, R.id.editTextTemperature, "101")
        type(form, R.id.editTextPluse, "90")
        type(form, R.id.editTextBP, "110/70")
        // SpO2 is read as a whole number, so its field takes no decimal point.
        assertEquals(InputType.TYPE_CLASS_NUMBER, find<EditText>(form, R.id.editTextOXSat).inputType)
        type(form, R.id.editTextOXSat, "98")
        click(form, R.id.buttonUpdateRecord)
        assertEquals("Record saved", lastToast())
        // single fails the test unless exactly one vital was stored for the child.
        val vital = server.backend.vitals.single { it.childId == childId }
        // The stored map uses the server's keys: the pulse field is stored as heart_rate and SpO2
        // as oxygen_saturation.
        assertEquals(mapOf("weight" to "20", "height" to "115.3", "temperature" to "101", "heart_rate" to "90",
            "blood_pressure" to "110/70", "oxygen_saturation" to "98"), vital.values)
        // The charts are redrawn with the new point; above five years they run in years.
        val weight = graphPage(hubFragment(hub), 0).requireView()
        assertEquals("Age (years)", text(weight, R.id.txtViewGraphFooter))
        // The reading is dated today and the child is 96 months and 3 days old, so its x is just
        // over 8 years. The 0.2 tolerance leaves room around that.
        assertEquals(8f, weight.findViewById<CombinedChart>(R.id.chart).data!!.lineData.dataSets.last().getEntryForIndex(0).x, 0.2f)
        // After a save, an SpO2 over 100 typed key by key is still refused once, without a crash.
        val spo2 = find<EditText>(form, R.id.editTextOXSat)
        // Each digit is sent as a key-down event, so the field holds 1, then 10, then 105. Only
        // 105 passes 100, which gives the toast and empties the field.
        listOf(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_5).forEach {
            spo2.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        }
        assertEquals("Oxygen Saturation should be less than 100", lastToast())
        assertEquals("", spo2.text.toString())

        click(form, R.id.buttonEditRecord)
        val review = open(ViewAnthropometryActivity::class.java)
        // The review pager holds seven pages. As the rows read in these tests show, page 0 lists
        // weights, page 1 heights and page 2 temperatures.
        assertEquals(7, review.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        val temperatureRow = rows(review, 2)[0]
        assertEquals("101 F", text(temperatureRow, R.id.textViewUnit))

        // A row click only starts the edit intent, so the activity is built from that intent to
        // receive the row's extras.
        temperatureRow.performClick()
        val editIntent = started(EditAnthropometryActivity::class.java)!!
        val edit = Robolectric.buildActivity(EditAnthropometryActivity::class.java, editIntent).setup().get()
        val temperature = edit.findViewById<EditText>(R.id.editTextTemperature)
        // The field is cleared and then fed one character at a time, as typing would be, so any
        // per-character check runs on 1, then 10, then 102.
        temperature.setText("")
        "102".forEach { temperature.append(it.toString()) }
        assertEquals("102", temperature.text.toString())
        click(edit, R.id.buttonUpdate)
        assertEquals("102", vital.values["temperature"])
        // After the update the edit screen finishes with result code 1239, and the same code is
        // passed back to the review screen below.
        assertEquals(1239, shadowOf(edit).resultCode)

        // Passing the edit intent and its code back to the review screen makes it show the new
        // value, so the temperature row then reads 102 F.
        shadowOf(review).receiveResult(editIntent, 1239, Intent())
        idle()
        assertEquals("102 F", text(rows(review, 2)[0], R.id.textViewUnit))
        // Deleting the weight row on page 0 removes the whole record, so after confirming no vital
        // is left for the child, temperature included.
        rows(review, 0)[0].findViewById<View>(R.id.buttonDelete).performClick()
        confirm()
        assertTrue(server.backend.vitals.none { it.childId == childId })
    }

    /**
     * A record stored with a decimal SpO2 of 97.5 must still let its weight be edited and saved.
     */
    @Test
    fun savedDecimalSpO2IsUpdatedWithoutACrash() {
        val hub = hubFromCard(dashboardWithChild(8 * 12), R.id.cardViewRecordVital)
        // The record goes straight into the backend list, recorded by Parent, with only weight and
        // SpO2 values; its id is "s" followed by the child id.
        val vital = Vital("s$childId", childId, "Parent", Backend.utc(Instant.now()), mutableMapOf("weight" to "21", "oxygen_saturation" to "97.5"))
        server.backend.vitals.add(vital)
        click(hubFragment(hub).requireView(), R.id.buttonEditRecord)
        // The row is taken from the last of the seven review pages.
        rows(open(ViewAnthropometryActivity::class.java), 6)[0].performClick()
        val edit = open(EditAnthropometryActivity::class.java)
        type(edit, R.id.editTextWeight, "22")
        click(edit, R.id.buttonUpdate)
        assertEquals("22", vital.values["weight"])
        assertEquals(1239, shadowOf(edit).resultCode)
    }

    /**
     * The review keeps significant decimals: 20.05 stays 20.05, while 110.0 shows as 110.
     */
    @Test
    fun vitalsReviewKeepsAZeroAfterThePoint() {
        val hub = hubFromCard(dashboardWithChild(8 * 12), R.id.cardViewRecordVital)
        addVital("20.05", "110.0", 1)
        click(hubFragment(hub).requireView(), R.id.buttonEditRecord)
        val review = open(ViewAnthropometryActivity::class.java)
        assertEquals(listOf("20.05 kg", "110 cm"), (0..1).map { text(rows(review, it)[0], R.id.textViewUnit) })
        // The edit screen opens with the same value, and a lone decimal point as temperature is refused.
        rows(review, 0)[0].performClick()
        val edit = open(EditAnthropometryActivity::class.java)
        assertEquals("20.05", text(edit, R.id.editTextWeight))
        // A valid weight is typed first, so the lone point in the temperature field is the only
        // input that can fail the update.
        type(edit, R.id.editTextWeight, "20.5")
        type(edit, R.id.editTextTemperature, ".")
        click(edit, R.id.buttonUpdate)
        assertEquals("Temperature range should be between 96-106", lastToast())
    }

    private fun text(parent: Any, id: Int) = find<TextView>(parent, id).text.toString()

    private fun type(parent: Any, id: Int, value: String) = find<EditText>(parent, id).setText(value)

    /**
     * Looks a view up from an Activity or from a View; any other parent fails with
     * ClassCastException.
     */
    private fun <T : View> find(parent: Any, id: Int): T =
        if (parent is Activity) parent.findViewById(id) else (parent as View).findViewById(id)

    private fun click(parent: Any, id: Int) = find<View>(parent, id).performClick()

    /**
     * Selects the hub tab at index, then idles so that tab's fragment is in place before it is
     * read.
     */
    private fun tab(hub: MedicalHistoryActivity, index: Int) {
        hub.findViewById<TabLayout>(R.id.tabLayoutMedicalHistory).getTabAt(index)!!.select()
        idle()
    }

    /** Presses "Yes" in the app's confirmation dialog. */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle lets the work triggered by the click run before the test checks the backend.
        idle()
    }

    /** The rows of the review screen's page [page], laid out. */
    private fun rows(review: ViewAnthropometryActivity, page: Int): List<View> {
        // The page is made current and idled first, so its fragment has been created before it is
        // searched for.
        review.findViewById<ViewPager>(R.id.viewPager).currentItem = page
        idle()
        // Each page fragment carries a type argument equal to its page title, which is how this
        // page's fragment is told apart from the others.
        val fragment = review.supportFragmentManager.fragments.first { it.arguments?.getString("type") ==
            (review.findViewById<ViewPager>(R.id.viewPager).adapter!!.getPageTitle(page)) }
        return laidOut(fragment.requireView().findViewById(R.id.recyclerViewRecords))
    }

    /**
     * The first milestone of a 14-month-old is marked achieved at 0 years 2 months with a photo,
     * then shown checked with its age. The vaccine tab must list as many vaccines as the API
     * returns.
     */
    @Test
    fun milestoneIsMarkedAchievedWithDateAndPhotoAndVaccinesAreListed() {
        val hub = hubFromCard(dashboardWithChild(14), R.id.cardViewRecordVital)
        tab(hub, 4)
        val milestones = hub.findViewById<RecyclerView>(R.id.recyclerViewMilestones)
        val first = laidOut(milestones)[0]
        assertEquals("Social smile", text(first, R.id.textViewMilestoneTitle))
        assertFalse(first.findViewById<CompoundButton>(R.id.switchMilestone).isChecked)

        first.performClick()
        val request = started(AddUpdateMilestoneActivity::class.java)!!
        val screen = Robolectric.buildActivity(AddUpdateMilestoneActivity::class.java, request).setup().get()
        screen.findViewById<CompoundButton>(R.id.switchMilestone).isChecked = true
        type(screen, R.id.editTextYears, "0")
        type(screen, R.id.editTextMonths, "2")
        // Storage permission is granted before the photo button is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(screen, R.id.imageViewMilestonePic)
        // A 64-byte file with a unique name is written to the cache directory and returned as the
        // picked image.
        val photo = File(screen.cacheDir, "smile${System.nanoTime()}.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        shadowOf(screen).receiveResult(started(ImagePickerActivity::class.java), Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(Config.EXTRA_IMAGES, arrayListOf(Image(0, photo.name, photo.path))))
        // Waits at most 30 seconds while a dialog is showing, sleeping 50 ms and idling each
        // round, so the save below runs only after that dialog has closed.
        val end = System.currentTimeMillis() + 30000
        while (ShadowDialog.getLatestDialog()?.isShowing == true && System.currentTimeMillis() < end) Thread.sleep(50).also { idle() }
        // The save handler is called directly with a throwaway View.
        screen.onSaveButtonClick(View(screen))
        val entry = server.backend.milestoneEntries.single { it.childId == childId }
        assertEquals("41", entry.milestoneId)
        // The stored file URL must start with the public storage prefix plus document/parent/ and
        // end with the picked file's name; the part in between is not checked.
        assertTrue(entry.file, entry.file.startsWith(BuildConfig.S3_PUBLIC_URL + "document/parent/") && entry.file.endsWith("/" + photo.name))
        // The typed age gives the date of birth plus 0 years and 2 months, day included.
        val born = LocalDate.now().minusMonths(14).minusDays(3)
        // The date is read back in the system zone. A child born 14 months and 3 days ago
        // therefore gives a date 12 months and 3 days ago.
        assertEquals(born.plusMonths(2), Instant.parse(entry.date).atZone(ZoneId.systemDefault()).toLocalDate())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // Passing RESULT_OK back to the hub makes it show the change, so the same first row is
        // read again with its switch on.
        shadowOf(hub).receiveResult(request, Activity.RESULT_OK, Intent())
        idle()
        val marked = laidOut(milestones)[0]
        assertTrue(marked.findViewById<CompoundButton>(R.id.switchMilestone).isChecked)
        assertTrue(marked.findViewById<TextView>(R.id.textViewMilestoneDate).text.startsWith("0 years 2 months"))

        tab(hub, 5)
        val vaccines = hub.findViewById<RecyclerView>(R.id.recyclerViewVaccines)
        assertEquals(View.VISIBLE, vaccines.visibility)
        // The list's item count is compared with a fresh API call for the same user and child.
        assertEquals(api.callGetChildVaccines(SharedPreferenceManager.getUserId(hub), childId).blockingFirst().body()!!.vaccines!!.size,
            vaccines.adapter!!.itemCount)
    }

    /**
     * A vaccine row bound to a status outside the known ones must not keep a colour from an
     * earlier binding.
     */
    @Test
    fun vaccineRowRecycledForAnUnknownStatusTakesNoOtherColour() {
        val hub = hubFromCard(dashboardWithChild(14), R.id.cardViewRecordVital)
        tab(hub, 5)
        val list = hub.findViewById<RecyclerView>(R.id.recyclerViewVaccines)
        // The server's vaccines and one with a status the app does not know, as another server may send it.
        val vaccines = api.callGetChildVaccines(SharedPreferenceManager.getUserId(hub), childId).blockingFirst().body()!!.vaccines!! +
            Gson().fromJson("""{"display_name": "Typhoid", "given": false, "status": "Scheduled"}""", VaccineItem::class.java)
        // The screen's adapter is replaced by one over the extended list, with listeners that do
        // nothing.
        list.adapter = VaccineListAdapter(vaccines, hub, object : OnVaccineListItemClickListener<VaccineItem> {
            override fun onListItemClick(item: VaccineItem) {}
            override fun onBookAnAppointmentButtonClick(item: Pair<Int, VaccineItem>) {}
        })
        val colour = { row: View -> row.findViewById<CardView>(R.id.cardLayout).cardBackgroundColor.defaultColor }
        // The two recycled calls share their last argument, the index of the unknown-status item,
        // and differ only in the second; the card colours they produce must be equal.
        assertEquals(colour(recycled(list, vaccines.size - 1, vaccines.size - 1)), colour(recycled(list, 1, vaccines.size - 1)))
    }

    /**
     * Saving is refused with the switch off, and again with no date after Clear, and nothing is
     * stored. Emptied age fields are then refilled by a picked date or by Clear.
     */
    @Test
    fun milestoneNeedsTheSwitchAndADateAfterClear() {
        val hub = hubFromCard(dashboardWithChild(14), R.id.cardViewRecordVital)
        tab(hub, 4)
        laidOut(hub.findViewById(R.id.recyclerViewMilestones))[1].performClick()
        val screen = open(AddUpdateMilestoneActivity::class.java)
        screen.onSaveButtonClick(View(screen))
        assertEquals("Please mark the milestone as achieved", lastToast())
        screen.onClearButtonClick(View(screen))
        assertEquals("Select date", text(screen, R.id.textViewMilestoneDate))
        screen.findViewById<CompoundButton>(R.id.switchMilestone).isChecked = true
        screen.onSaveButtonClick(View(screen))
        assertEquals("Please select the date the milestone was achieved", lastToast())
        assertTrue(server.backend.milestoneEntries.none { it.childId == childId })
        // Emptied age fields are read as 0 when a picked date or Clear fills them again.
        val born = LocalDate.now().minusMonths(14).minusDays(3)
        // The picker's month is zero-based, hence monthValue - 1. The label then shows the day
        // first, with day and month padded to two digits, followed by the four-digit year.
        val pick = { date: LocalDate ->
            click(screen, R.id.textViewMilestoneDate)
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals("%02d/%02d/%d".format(date.dayOfMonth, date.monthValue, date.year), text(screen, R.id.textViewMilestoneDate))
        }
        type(screen, R.id.editTextMonths, "")
        // Three months and five days after birth reads as 0 years 3 months, with the emptied month
        // field taken as 0.
        pick(born.plusMonths(3).plusDays(5))
        assertEquals(listOf("0", "3"), listOf(text(screen, R.id.editTextYears), text(screen, R.id.editTextMonths)))
        type(screen, R.id.editTextYears, "")
        // Thirteen months and five days after birth reads as 1 year 1 month.
        pick(born.plusMonths(13).plusDays(5))
        assertEquals(listOf("1", "1"), listOf(text(screen, R.id.editTextYears), text(screen, R.id.editTextMonths)))
        type(screen, R.id.editTextYears, "")
        // Clear still resets the label when the year field is empty.
        screen.onClearButtonClick(View(screen))
        assertEquals("Select date", text(screen, R.id.textViewMilestoneDate))
    }

    /** The rows of [list], laid out as on screen. */
    private fun laidOut(list: RecyclerView): List<View> {
        // The list is measured at exactly 1080 × 1920 and laid out at the same size. It therefore
        // creates rows only for that area, and rows beyond it may not be created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Finds the lab page fragment whose MODEL parcelable has the given test name and returns its
     * view; first throws when no page matches.
     */
    private fun labPage(hub: MedicalHistoryActivity, test: String): View =
        hub.supportFragmentManager.fragments.filterIsInstance<LabTrendsFragment>()
            .first { it.arguments!!.getParcelable<LabTrend>("MODEL")!!.name == test }.requireView()

    /**
     * An eight-year-old's lab values are added for two of four tests, shown with source, unit and
     * chart point, and one of them is then updated.
     */
    @Test
    fun labValuesAreAddedReviewedAndUpdated() {
        val hub = hubFromCard(dashboardWithChild(8 * 12), R.id.cardViewRecordLabTest)
        assertEquals(4, hub.findViewById<ViewPager>(R.id.viewPagerLab).adapter!!.count)
        var page = labPage(hub, "Haemoglobin")
        // The title joins the test name with its range and unit.
        assertEquals("Haemoglobin (11 - 16 g/dL)", text(page, R.id.textViewName))
        // A range keeps a zero after its point; only a trailing ".0" goes.
        val potassium = LabTrendsFragment().apply { arguments = Bundle().apply {
            putParcelable("MODEL", LabTrend(name = "Potassium", unit = "mmol/L", min_unit = "3.05", max_unit = "5.0")) } }
        // commitNow adds the extra fragment at once, so its view exists on the next line.
        hub.supportFragmentManager.beginTransaction().add(potassium, null).commitNow()
        assertEquals("Potassium (3.05 - 5 mmol/L)", text(potassium.requireView(), R.id.textViewName))

        click(page, R.id.buttonAddLabTestValue)
        val addIntent = started(AddLabValueActivity::class.java)!!
        val add = Robolectric.buildActivity(AddLabValueActivity::class.java, addIntent).setup().get()
        val fields = laidOut(add.findViewById(R.id.recyclerViewValueList))
        // The add screen lists one field per test, four in all, matching the four lab pages.
        assertEquals(4, fields.size)
        fields[0].findViewById<EditText>(R.id.editTextTestValue).setText("12.5")
        fields[2].findViewById<EditText>(R.id.editTextTestValue).setText("2.35")
        click(add, R.id.buttonSave)
        val saved = server.backend.labValues.filter { it.childId == childId }
        // Only the two filled fields are stored: the first and third fields map to tests 51 and
        // 53, and the empty fields send nothing.
        assertEquals(mapOf("51" to "12.5", "53" to "2.35"), saved.associate { it.testId to it.value })
        assertEquals(1239, shadowOf(add).resultCode)

        // Returning 1239 to the hub refreshes the lab pages, so the Haemoglobin page is looked up
        // again rather than reusing the old view.
        shadowOf(hub).receiveResult(addIntent, 1239, Intent())
        idle()
        page = labPage(hub, "Haemoglobin")
        // single requires exactly one value row on Haemoglobin; the other saved value belongs to
        // another test.
        val row = laidOut(page.findViewById(R.id.recyclerViewValueList)).single()
        assertEquals("Self", text(row, R.id.textViewDoctorName))
        assertEquals("12.5 g/dL", text(row, R.id.textViewValue))
        // The chart's first series starts with the same 12.5 value.
        assertEquals(12.5f, page.findViewById<LineChart>(R.id.lineChartTest).data!!.dataSets[0].getEntryForIndex(0).y, 0.01f)

        row.performClick()
        val update = open(UpdateLabTestValueActivity::class.java)
        assertEquals("12.5", text(update, R.id.editTextValue))
        type(update, R.id.editTextValue, "13.15")
        click(update, R.id.buttonSave)
        // The update shows on the stored entry for test 51.
        assertEquals("13.15", saved.first { it.testId == "51" }.value)
        assertEquals(1239, shadowOf(update).resultCode)
    }

    /**
     * With one doctor's and one own Haemoglobin value, each row and each field on the add screen
     * must show and change only its own entry.
     */
    @Test
    fun labRowsShowTheirOwnValuesAndActWithTheirOwnEntry() {
        val main = dashboardWithChild(8 * 12)
        // The doctor's value is a day older and its last field is 0. The own value is dated now
        // and carries the user's id.
        server.backend.labValues.add(LabValue("d$childId", childId, "51", "11.05", Backend.utc(Instant.now().minusSeconds(86400)), "0"))
        server.backend.labValues.add(LabValue("o$childId", childId, "51", "12", Backend.utc(Instant.now()), SharedPreferenceManager.getUserId(main)))
        val hub = hubFromCard(main, R.id.cardViewRecordLabTest)
        val page = labPage(hub, "Haemoglobin")
        val values = page.findViewById<RecyclerView>(R.id.recyclerViewValueList)
        val shown = text(laidOut(values)[0], R.id.textViewValue)
        // The own entry's row, recycled for the doctor's entry, opens nothing.
        recycled(values, 1, 0).performClick()
        val update = started(UpdateLabTestValueActivity::class.java)

        click(page, R.id.buttonAddLabTestValue)
        val fields = open(AddLabValueActivity::class.java).findViewById<RecyclerView>(R.id.recyclerViewValueList)
        val tests = (fields.adapter as AddLabTrendValueAdapter).itemList
        // The adapter's own item list is changed here, so the next bind shows a minimum of 10.05.
        tests[0].min_unit = "10.05"
        val row = recycled(fields, 1, 0)
        row.findViewById<EditText>(R.id.editTextTestValue).setText("12.5")
        // All five checks sit in one list: the first row's text, nothing started from the recycled
        // row, the hint with the changed range, and the typed 12.5 landing only on the first test
        // while the second keeps a null value.
        assertEquals(listOf("11.05 g/dL", null, "Haemoglobin(10.05 - 16g/dL)", "12.5", null), listOf(shown, update,
            row.findViewById<TextInputLayout>(R.id.textInputLayoutValue).hint.toString()) + tests.take(2).map { it.value })
    }

    /**
     * Handouts are read from the discover screen, listed for the child on the hub, then searched,
     * liked, favourited, shared and deleted. The like and favourite must survive a new search.
     */
    @Test
    fun handoutsAreDiscoveredReadSearchedLikedFavouredSharedAndDeleted() {
        val main = dashboardWithChild(30)
        click(main, R.id.textViewShowAll)
        val discover = open(DiscoverActivity::class.java)
        val cards = laidOut(discover.findViewById(R.id.recyclerViewHandouts))
        assertEquals(5, cards.size)
        cards[0].performClick()
        val reader = open(WebViewActivity::class.java)
        assertEquals("Fever in children", text(reader, R.id.toolbarTitle))
        // The reader loads the handout's file URL under the API base.
        assertEquals(BuildConfig.API_BASE_URL + "files/handouts/1", shadowOf(reader.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // Left while the handouts load, the tab shows them on return.
        val screen = hubScreen(main, R.id.cardViewRecordVital)
        val hub = screen.get()
        // Requests are held just before the handouts tab is chosen.
        holdRequests()
        tab(hub, 7)
        leaveWhileLoading(screen)
        val handouts = hubFragment(hub).requireView()
        val trending = laidOut(handouts.findViewById(R.id.recyclerViewTrendingHandouts))
        val suited = api.callGetHandoutListAPI(SharedPreferenceManager.getUserId(hub), childId).blockingFirst().body()!!
        // The count of trending rows is compared with the API's child_handouts for the same user
        // and child.
        assertEquals(suited.child_handouts!!.size, trending.size)
        trending[0].performClick()
        assertNotNull(started(WebViewActivity::class.java))

        // Typing into the search field filters the separate list down to the one matching handout.
        type(handouts, R.id.editTextSearchHandout, "fever")
        var found = laidOut(handouts.findViewById(R.id.recyclerViewSeparateHandouts)).single()
        assertEquals("Fever in children", text(found, R.id.textViewHandoutTitle))
        click(found, R.id.checkboxLike)
        click(found, R.id.checkboxFavourite)
        assertEquals("Added to favourites", lastToast())
        click(found, R.id.buttonShare)
        // Sharing starts a chooser whose inner intent carries the handout's URL as EXTRA_TEXT.
        val share = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(BuildConfig.API_BASE_URL + "files/handouts/1",
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // Clearing and retyping the search rebinds the row, so the checked boxes below come from
        // stored state and not from the old view.
        type(handouts, R.id.editTextSearchHandout, "")
        type(handouts, R.id.editTextSearchHandout, "fever")
        found = laidOut(handouts.findViewById(R.id.recyclerViewSeparateHandouts)).single()
        assertTrue(found.findViewById<CompoundButton>(R.id.checkboxLike).isChecked)
        assertTrue(found.findViewById<CompoundButton>(R.id.checkboxFavourite).isChecked)
        click(found, R.id.imageButtonDeleteCard)
        confirm()
        assertEquals("Handout removed", lastToast())
        assertEquals(0, handouts.findViewById<RecyclerView>(R.id.recyclerViewSeparateHandouts).adapter!!.itemCount)
        val left = api.callGetHandoutListAPI(SharedPreferenceManager.getUserId(hub), childId).blockingFirst().body()!!
        // After removal the handout is gone from the child's list but is still among the
        // favourites.
        assertTrue(left.child_handouts!!.none { it.id == "1" })
        assertTrue(left.favourites!!.any { it.id == "1" })
    }

    /**
     * Out-of-range input is refused before saving, a doctor's record can be neither deleted nor
     * opened, and a lone decimal point is not taken as a number.
     */
    @Test
    fun vitalsAreCheckedAndOnlyOwnRecordsAreEditable() {
        val hub = hubFromCard(dashboardWithChild(8 * 12), R.id.cardViewRecordVital)
        val form = hubFragment(hub).requireView()
        click(form, R.id.buttonUpdateRecord)
        // With neither weight nor height entered, this check refuses the save before any other.
        assertEquals("Weight or Height is required", lastToast())
        type(form, R.id.editTextWeight, "20")
        type(form, R.id.editTextTemperature, "95")
        click(form, R.id.buttonUpdateRecord)
        assertEquals("Temperature range should be between 96-106", lastToast())
        assertTrue(server.backend.vitals.none { it.childId == childId })

        addVital("20", "120", 2)
        // A doctor's record dated now sits next to the own record from two days back, and page 0
        // lists the doctor's first.
        server.backend.vitals.add(Vital("d$childId", childId, "doctor", Backend.utc(Instant.now()), mutableMapOf("weight" to "21")))
        click(form, R.id.buttonEditRecord)
        val review = open(ViewAnthropometryActivity::class.java)
        val (doctors, own) = rows(review, 0)
        assertEquals(listOf("By doctor", "By Self"), listOf(doctors, own).map { text(it, R.id.textViewRecordBy) })
        // The doctor's row hides its delete button with INVISIBLE, which keeps the button's space.
        assertEquals(View.INVISIBLE, doctors.findViewById<View>(R.id.buttonDelete).visibility)
        doctors.performClick()
        assertEquals(null, started(EditAnthropometryActivity::class.java))
        own.performClick()
        val edit = open(EditAnthropometryActivity::class.java)
        val temperature = edit.findViewById<EditText>(R.id.editTextTemperature)
        "95".forEach { temperature.append(it.toString()) }
        // Typed digit by digit, the field holds 9 and then 95; at 95 the field is emptied and the
        // range toast shown.
        assertEquals("", temperature.text.toString())
        assertEquals("Temperature range should be between 96-106", lastToast())

        // A lone decimal point is no number: BMI waits for the rest and the temperature is refused; a decimal SpO2 is read.
        type(form, R.id.editTextHeight, ".")
        type(form, R.id.editTextHeight, "")
        type(form, R.id.editTextTemperature, ".")
        click(form, R.id.buttonUpdateRecord)
        assertEquals("Temperature range should be between 96-106", lastToast())
        type(form, R.id.editTextTemperature, "")
        type(form, R.id.editTextOXSat, "99.5")
        // Weight 20 is still in the form and temperature is empty, so the decimal SpO2 of 99.5 is
        // the only new reading and the save succeeds.
        click(form, R.id.buttonUpdateRecord)
        assertEquals("Record saved", lastToast())
    }

    /**
     * Only the own lab value opens for update. An emptied value is refused with a field error, and
     * the stored value stays as it was.
     */
    @Test
    fun onlyOwnLabValuesOpenForUpdateAndAValueIsNeeded() {
        val main = dashboardWithChild(8 * 12)
        val yesterday = Backend.utc(Instant.now().minusSeconds(86400))
        server.backend.labValues.add(LabValue("d$childId", childId, "51", "11.8", yesterday, "0"))
        server.backend.labValues.add(LabValue("o$childId", childId, "51", "12.05", Backend.utc(Instant.now()), SharedPreferenceManager.getUserId(main)))
        val hub = hubFromCard(main, R.id.cardViewRecordLabTest)
        val (doctors, own) = laidOut(labPage(hub, "Haemoglobin").findViewById(R.id.recyclerViewValueList))
        assertEquals("Doctor", text(doctors, R.id.textViewDoctorName))
        doctors.performClick()
        assertEquals(null, started(UpdateLabTestValueActivity::class.java))
        own.performClick()
        val update = open(UpdateLabTestValueActivity::class.java)
        assertEquals("12.05", text(update, R.id.editTextValue))
        type(update, R.id.editTextValue, "")
        click(update, R.id.buttonSave)
        // The refusal shows as an error on the field itself.
        assertNotNull(update.findViewById<EditText>(R.id.editTextValue).error)
        // The stored value is read back by its id and is still 12.05.
        assertEquals("12.05", server.backend.labValues.first { it.id == "o$childId" }.value)
    }

    /**
     * Each of three dashboard cards opens its screen, which is checked by its toolbar title.
     */
    @Test
    fun orderAndDeviceScreensOpenFromTheDashboard() {
        // A signed-in dashboard is enough here; these cards need no child.
        val main = signIn()
        for ((card, cls, title) in listOf(Triple(R.id.cardViewMedicine, OrderMedicinesActivity::class.java, "Order Medicines"),
                Triple(R.id.cardViewLabTest, OrderLabTestActivity::class.java, "Order Lab Tests"),
                Triple(R.id.cardViewDevice, ConnectDevicesActivity::class.java, "Connect Devices"))) {
            // The same MainActivity is reused for each card in turn.
            click(main, card)
            assertEquals(title, text(open(cls), R.id.toolbarTitle))
        }
    }
}
