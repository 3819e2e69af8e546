/*
 * Drives the appointment screens end to end against the in-process stub server, then checks both
 * what the app shows and what the server stored. Each test first builds a dashboard for a new
 * parent with one child assigned to doctor 12, then clicks views and opens each activity the
 * previous one started. Helpers turn a Calendar day and an "HH:mm" time into the Instant the
 * server keeps and into the slot labels the app renders, so the assertions compare the app's own
 * formatting with the server's data. List rows are found by laying the RecyclerView out at a fixed
 * size and matching on each row's joined texts. Tests that call holdRequests depend on
 * leaveWhileLoading to release the held requests while the screen is stopped.
 */
package com.soldarel.connect

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.soldarel.connect.activity.AppointmentPOVActivity
import com.soldarel.connect.activity.AppointmentPreviewActivity
import com.soldarel.connect.activity.AppointmentTimeSlotActivity
import com.soldarel.connect.activity.BookAnAppointmentActivity
import com.soldarel.connect.activity.DoctorWithClinicListActivity
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.MyActivitiesActivity
import com.soldarel.connect.fragments.ActivitiesFragment
import com.soldarel.connect.model.appointment.BookAppointmentRequest
import com.soldarel.connect.model.appointment.Slot
import com.soldarel.connect.model.dashboard.AddPatientRequest
import com.soldarel.connect.model.dashboard.Child
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.Locale

/** Jobs 19-20: booking through doctor, clinic, slot, purpose and preview; reschedule, cancel and the activity feed. */
class AppointmentTest : AppTest() {

    /**
     * Read again on each access, because signIn stores the new parent's id in shared preferences
     * and every test signs in a different parent.
     */
    private val userId get() = SharedPreferenceManager.getUserId(RuntimeEnvironment.getApplication())

    /** Signs in, adds a child with [doctorId] assigned on the server and opens the dashboard again. */
    private fun dashboardWith(name: String, doctorId: String): Pair<MainActivity, String> {
        // signIn registers a fresh mobile number by default, so the child added below is the
        // parent's only child.
        signIn()
        val child = Child("2020-01-01T00:00:00.000Z", "Male", name, "", "Son", "")
        // The add-patient answer carries the child's server id; the non-null chain fails the test
        // at once if any part of the answer is missing.
        val id = api.callAddPatient(userId, AddPatientRequest(child)).blockingFirst().body()!!.child!!.id!!
        // The doctor is assigned through the API, so only the dashboard built next can show it.
        api.callAssignDoctor(userId, id, doctorId).blockingFirst()
        // A new MainActivity is built instead of the one signIn returned, so it loads the child
        // and doctor just added; idle then runs its queued main-thread work.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main to id
    }

    /** A coming day with clinic 1's morning session (Monday to Saturday), at least two days ahead. */
    private fun morningDay(): Calendar = Calendar.getInstance().apply {
        // Starts two days ahead and moves a Sunday to Monday, since clinic 1 has no Sunday morning
        // session; on a Friday, for example, two days ahead is Sunday, so Monday is used.
        add(Calendar.DAY_OF_MONTH, 2)
        if (get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) add(Calendar.DAY_OF_MONTH, 1)
    }

    /**
     * Month abbreviation, two-digit day and four-digit year in the default locale; the date views
     * on the doctor, slot and preview screens are all compared with this.
     */
    private fun header(day: Calendar) = SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).format(day.time)

    /** The start of the slot at [time] ("HH:mm") on [day], as the server keeps it. */
    private fun at(day: Calendar, time: String) = LocalDate.of(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
        day.get(Calendar.DAY_OF_MONTH)).atTime(time.substring(0, 2).toInt(), time.substring(3).toInt())
        .atZone(ZoneId.systemDefault()).toInstant()

    /** Taps [view], sets [day] in the date picker it opens and confirms. */
    private fun pickDate(view: View, day: Calendar) {
        // The date view opens a DatePickerDialog; it is fetched as the latest dialog Robolectric
        // recorded, so no other dialog may open in between.
        view.performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar.MONTH is zero-based, which is the base updateDate takes, so no +1 is needed
        // here, unlike in at.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        // The positive button fires the date-set listener; idle lets any reload it posts finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Collects TextView texts depth-first; images and other non-text views add nothing, so a row
     * is matched only by what it reads.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> listOf()
    }

    /** Every row of the list, each as its texts joined with its view (scrolled into place one by one). */
    private fun RecyclerView.rows(): List<Pair<String, View>> = (0 until (adapter?.itemCount ?: 0)).mapNotNull { i ->
        scrollToPosition(i)
        // Each position is scrolled to and then measured and laid out at 1080 by 4000 so that its
        // holder is attached, because in a test the list has no window size of its own.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        // A position whose holder is still not attached after the layout is dropped by mapNotNull
        // instead of failing the test.
        findViewHolderForAdapterPosition(i)?.itemView?.let { it.texts().joinToString(" ") to it }
    }

    /**
     * The first row whose joined texts contain text wins; when none matches, the failure lists
     * every row's texts, and the cast only satisfies the View return type because fail throws.
     */
    private fun RecyclerView.row(text: String): View = rows().firstOrNull { text in it.first }?.second
        ?: fail("No row with $text in ${rows().map { it.first }}") as Nothing

    /**
     * Tries the AppCompat dialog's message view first, then the platform AlertDialog's shadow,
     * because screens here show either kind; null when neither holds a message.
     */
    private fun dialogMessage(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()
            ?: ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /**
     * Local overload for the platform AlertDialog, so the fallback above reaches Robolectric's
     * shadow without importing Shadows.shadowOf.
     */
    private fun shadowOf(dialog: android.app.AlertDialog) = org.robolectric.Shadows.shadowOf(dialog)

    /**
     * Formats both ends through the app's own UTC-to-local converter, so the expected label
     * follows any change in that formatting; with 15-minute slots, 09:00 gives the label for
     * 09:00-09:15.
     */
    private fun slotLabel(day: Calendar, from: String, to: String) =
        AppAndroidUtils.getTimeFromUTC(utc(at(day, from))) + "-" + AppAndroidUtils.getTimeFromUTC(utc(at(day, to)))

    /**
     * Backend.utc gives the string form of an Instant that the stub server uses in slots and
     * requests.
     */
    private fun utc(i: java.time.Instant) = com.soldarel.connect.stub.server.Backend.utc(i)

    /** From the dashboard's doctor card to the time slots of clinic 1's morning session on [day]. */
    private fun openMorningSlots(main: MainActivity, day: Calendar): AppointmentTimeSlotActivity {
        // The doctor card is matched by the assigned doctor's name; clicking it starts that
        // doctor's page at a clinic.
        main.findViewById<RecyclerView>(R.id.recyclerViewDoctors).row("Rohan Kulkarni").performClick()
        val page = open(DoctorWithClinicListActivity::class.java)
        // idle lets the doctor page's queued load finish before a date is picked.
        idle()
        pickDate(page.findViewById(R.id.textViewDate), day)
        assertEquals(header(day), page.findViewById<TextView>(R.id.textViewDate).text.toString())
        // Book-now on the morning session starts the time slot screen for the picked day.
        page.findViewById<View>(R.id.textViewBookNowMorningSlot).performClick()
        return open(AppointmentTimeSlotActivity::class.java)
    }

    /**
     * Selecting the activities tab swaps in the feed fragment; idle lets its list load before the
     * RecyclerView is looked up.
     */
    private fun feed(main: MainActivity): RecyclerView {
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.navigation_activities
        idle()
        return main.findViewById(R.id.recyclerViewNotification)
    }

    @Test
    fun bookFromDoctorCardThroughPreview() {
        // The returned child id links the server's stored appointments back to this test's child.
        val (main, childId) = dashboardWith("Aarav", "12")
        val day = morningDay()
        val slots = openMorningSlots(main, day)
        assertEquals(header(day), slots.findViewById<TextView>(R.id.textViewDate).text.toString())
        // The session's first slot is offered on its own button rather than in the list.
        assertEquals(slotLabel(day, "09:00", "09:15"), slots.findViewById<TextView>(R.id.buttonAvailableNextSlot).text.toString())

        // Next with no slot chosen is refused.
        slots.findViewById<View>(R.id.buttonNext).performClick()
        // The refusal comes as a dialog, not a toast, and carries the screen's
        // error_select_timeslot text.
        assertEquals(slots.getString(R.string.error_select_timeslot), dialogMessage())
        // 09:15 is the second slot, so it sits in the list and not on the next-slot button.
        slots.findViewById<RecyclerView>(R.id.recyclerViewTimeSlots).row(slotLabel(day, "09:15", "09:30")).performClick()
        slots.findViewById<View>(R.id.buttonNext).performClick()

        val pov = open(AppointmentPOVActivity::class.java)
        val purposes = pov.findViewById<RecyclerView>(R.id.recyclerViewPOV)
        // rows scrolls every position into place, so purposes below the first screenful are
        // checked too.
        assertTrue(purposes.rows().any { "Nutrition advice" in it.first })
        purposes.row("Follow-up").findViewById<View>(R.id.buttonName).performClick()
        // Scrolling rebinds the chosen row's holder to another purpose; the choice stays.
        val chosen = purposes.rows().indexOfFirst { "Follow-up" in it.first }
        // The returned view is not checked; the preview's purpose field below shows whether the
        // choice survived the rebinding.
        recycled(purposes, chosen, if (chosen == 0) 1 else 0)
        pov.findViewById<View>(R.id.buttonNext).performClick()

        val preview = open(AppointmentPreviewActivity::class.java)
        assertEquals("Aarav", preview.findViewById<TextView>(R.id.textViewPatientName).text.toString())
        assertEquals(header(day), preview.findViewById<TextView>(R.id.textViewDate).text.toString())
        assertEquals("Follow-up", preview.findViewById<TextView>(R.id.textViewPurpose).text.toString())
        preview.findViewById<View>(R.id.buttonConfirm).performClick()
        // The toast names the child, which confirms the booking was made for the right patient.
        assertEquals("Appointment booked for Aarav", lastToast())

        // single fails if the booking was stored twice or not at all for this child.
        val booked = server.backend.appointments.single { it.childId == childId }
        assertEquals("12" to "1", booked.doctorId to booked.clinicId)
        // at converts the picked day and 09:15 in the default zone to the Instant the server
        // stored.
        assertEquals(at(day, "09:15"), booked.start)
        assertEquals("Follow-up", booked.purpose)

        // The slot is no longer offered, and the feed shows the appointment.
        val home = open(MainActivity::class.java)
        // Confirming starts MainActivity again; idle lets the reopened dashboard load its doctor
        // cards.
        idle()
        val again = openMorningSlots(home, day)
        val offered = again.findViewById<RecyclerView>(R.id.recyclerViewTimeSlots).rows().map { it.first }
        // The offered labels serve as the failure message, so a failure shows what was listed.
        assertFalse(offered.toString(), offered.contains(slotLabel(day, "09:15", "09:30")))
        // The next slot is still listed, so only the booked slot was taken away.
        assertTrue(offered.contains(slotLabel(day, "09:30", "09:45")))
        // The feed card is found by its "is booked" text, and the child's name is then looked for
        // among its separate texts.
        val card = feed(home).row("Rohan Kulkarni is booked")
        assertTrue(card.texts().toString(), card.texts().any { "Aarav" in it })
    }

    @Test
    fun purposeScreenPassesTheClinicLogoToThePreview() {
        val (main, childId) = dashboardWith("Aarav", "12")
        val day = morningDay()
        // Any URL serves as the logo, because the test only follows the string through the intent
        // extras.
        val logo = BuildConfig.API_BASE_URL + "connect-media/clinic/reception.png"
        // The purpose screen is built straight from its getIntent factory with a hand-made Slot
        // and an empty custom purpose list, skipping the screens before it.
        val pov = Robolectric.buildActivity(AppointmentPOVActivity::class.java, AppointmentPOVActivity.getIntent(main,
            ChildDoctor().apply { doctor_id = "12" }, childId, "Aarav", header(day),
            Slot(true, utc(at(day, "09:15")), "Morning", utc(at(day, "09:00"))), "1", "Cuddles n Care Children's Clinic",
            false, "", logo, "OFFLINE", customPOV = ArrayList())).setup().get()
        pov.findViewById<View>(R.id.buttonNext).performClick()
        // started finds the preview's intent; ARG_CLINIC_LOGO must hold exactly the string passed
        // in.
        assertEquals(logo, started(AppointmentPreviewActivity::class.java)?.getStringExtra("ARG_CLINIC_LOGO"))
    }

    @Test
    fun slotScreenDatePickerShowsThePickedDay() {
        val (main, _) = dashboardWith("Aarav", "12")
        val slots = openMorningSlots(main, morningDay())
        // A week after a morning day is the same weekday, so it is never a Sunday and also has a
        // morning session.
        val later = morningDay().apply { add(Calendar.DAY_OF_MONTH, 7) }
        pickDate(slots.findViewById(R.id.textViewDate), later)
        assertEquals(header(later), slots.findViewById<TextView>(R.id.textViewDate).text.toString())
        // The first slot of the new day shows that the slots were reloaded for it.
        assertEquals(slotLabel(later, "09:00", "09:15"), slots.findViewById<TextView>(R.id.buttonAvailableNextSlot).text.toString())
    }

    @Test
    fun bookAtOneClinicFromSessionRow() {
        val (main, _) = dashboardWith("Aarav", "12")
        main.findViewById<RecyclerView>(R.id.recyclerViewDoctors).row("Rohan Kulkarni").performClick()
        val page = open(DoctorWithClinicListActivity::class.java)
        idle()
        // Tapping the morning session row itself, not its book-now link, starts the clinic booking
        // screen.
        page.findViewById<View>(R.id.layoutMorningSlot).performClick()

        // The controller is kept so that leaveWhileLoading can later pause, stop and restart this
        // screen.
        val controller = Robolectric.buildActivity(BookAnAppointmentActivity::class.java,
            started(BookAnAppointmentActivity::class.java)).setup()
        val clinic = controller.get()
        assertEquals("Cuddles n Care Children's Clinic", clinic.findViewById<TextView>(R.id.textViewClinicName).text.toString())
        // Another doctor of the clinic takes the doctor card; the user leaves while the clinic reloads for them.
        holdRequests()
        // Tapping another doctor's picture sends a reload that waits on the held scheduler.
        clinic.findViewById<RecyclerView>(R.id.recyclerViewDoctors).row("Sameer").findViewById<View>(R.id.imageViewDoctorPic).performClick()
        // leaveWhileLoading stops the screen, releases the reload and restarts the same instance,
        // so clinic still points at the live activity.
        leaveWhileLoading(controller)
        // The tapped doctor now fills the doctor card, and the first doctor moves into the
        // clinic's list.
        assertEquals("Dr. Sameer Joshi", clinic.findViewById<TextView>(R.id.textViewDoctorName).text.toString())
        assertNotNull(clinic.findViewById<RecyclerView>(R.id.recyclerViewDoctors).row("Rohan Kulkarni"))
        val day = morningDay()
        pickDate(clinic.findViewById(R.id.textViewDate), day)
        assertEquals(header(day), clinic.findViewById<TextView>(R.id.textViewDate).text.toString())
        clinic.findViewById<View>(R.id.textViewBookNowMorningSlot).performClick()

        // The slots screen too is left while its slots load.
        holdRequests()
        // The slot screen is built from its started intent and left at once while its slot request
        // is held.
        val slots = leaveWhileLoading(Robolectric.buildActivity(AppointmentTimeSlotActivity::class.java,
            started(AppointmentTimeSlotActivity::class.java)).setup())
        assertEquals("Dr. Sameer Joshi", slots.findViewById<TextView>(R.id.textViewDoctorsName).text.toString())
        assertEquals(header(day), slots.findViewById<TextView>(R.id.textViewDate).text.toString())
        assertEquals(slotLabel(day, "09:00", "09:15"), slots.findViewById<TextView>(R.id.buttonAvailableNextSlot).text.toString())
        // The next-slot button must be visible again once the slots arrive after the return.
        assertEquals(View.VISIBLE, slots.findViewById<View>(R.id.buttonAvailableNextSlot).visibility)
    }

    /** Books the 09:00 slot on [day] for [childId] with doctor 12 at clinic 1, through the app's booking call. */
    private fun book(childId: String, day: Calendar, time: String = "09:00", purpose: String = "Consultation") {
        // Filled field by field through a no-argument constructor; doctor 12 at clinic 1 is the
        // pair the UI tests book through.
        val request = BookAppointmentRequest()
        request.doctor_id = "12"
        request.child_id = childId
        request.clinic_id = "1"
        request.start_time = utc(at(day, time))
        // OFFLINE marks a clinic visit; ChatCallTest finds its video consultation stored with type
        // ONLINE.
        request.consultation_type = "OFFLINE"
        request.purpose_of_visit = purpose
        // isSuccessful fails the test if the server refuses, for example for a slot that is
        // already taken.
        assertTrue(api.callBookAppointment(userId, request).blockingFirst().isSuccessful)
    }

    @Test
    fun rescheduleFromFeedCardAndTakenSlotRefused() {
        val (main, childId) = dashboardWith("Aarav", "12")
        val day = morningDay()
        book(childId, day)
        val list = feed(main)
        // The edit link on the booked card opens the slot screen to move that booking.
        list.row("is booked").findViewById<View>(R.id.textViewEdit).performClick()

        val slots = open(AppointmentTimeSlotActivity::class.java)
        // When moving a booking, the label above the offered slot reads confirmed_slot, and the
        // button shows the current 09:00 slot.
        assertEquals(slots.getString(R.string.confirmed_slot), slots.findViewById<TextView>(R.id.textViewSlotLabel).text.toString())
        assertEquals(slotLabel(day, "09:00", "09:15"), slots.findViewById<TextView>(R.id.buttonAvailableNextSlot).text.toString())
        slots.findViewById<RecyclerView>(R.id.recyclerViewTimeSlots).row(slotLabel(day, "10:00", "10:15")).performClick()
        slots.findViewById<View>(R.id.buttonNext).performClick()
        val preview = open(AppointmentPreviewActivity::class.java)
        assertEquals("Aarav", preview.findViewById<TextView>(R.id.textViewPatientName).text.toString())

        // Someone takes 10:00 first: the move is refused with the server's message.
        book(childId, day, "10:00")
        preview.findViewById<View>(R.id.buttonConfirm).performClick()
        // The dialog shows the server's refusal text as sent.
        assertEquals("This slot is no longer available. Please choose another slot.", dialogMessage())
        // first picks the original booking, which was added before the 10:00 one.
        val mine = server.backend.appointments.first { it.childId == childId }
        // The refused move leaves the original start unchanged.
        assertEquals(at(day, "09:00"), mine.start)

        // The earlier feed list is reused, and row picks the first card that reads "is booked".
        list.row("is booked").findViewById<View>(R.id.textViewEdit).performClick()
        val retry = open(AppointmentTimeSlotActivity::class.java)
        retry.findViewById<RecyclerView>(R.id.recyclerViewTimeSlots).row(slotLabel(day, "10:15", "10:30")).performClick()
        retry.findViewById<View>(R.id.buttonNext).performClick()
        open(AppointmentPreviewActivity::class.java).findViewById<View>(R.id.buttonConfirm).performClick()
        assertEquals("Appointment rescheduled", lastToast())
        assertEquals(at(day, "10:15"), mine.start)
    }

    @Test
    fun feedCardRecycledFromATeleconsultationShowsAsAFreshClinicCard() {
        val (main, childId) = dashboardWith("Aarav", "12")
        // Two weeks ahead, on a day no other test books.
        val day = morningDay().apply { add(Calendar.DAY_OF_MONTH, 14) }
        // The tele-consultation is booked at the default 09:00 and a clinic consultation at 10:00
        // on the same day, so both cards show in the feed.
        book(childId, day, purpose = "Tele-consultation")
        book(childId, day, "10:00")
        val list = feed(main)
        // The tele-consultation's clinic has no landline, as the server sends a clinic without one.
        val answer = api.callGetDashboardNotificationList(userId).blockingFirst().body()!!
        // Each index is the position of the first activity whose appointment has that purpose.
        val (tele, clinic) = listOf("Tele-consultation", "Consultation").map { answer.activities!!.indexOfFirst { a -> a.appointment?.purpose_of_visit == it } }
        answer.activities!![tele].content!!.clinic!!.landline = null
        (main.currentFragment as ActivitiesFragment).setDashboardNotificationData(answer)
        // Each row is reduced to the text and visibility of its contact, consult-now and pay-now
        // views, so two rows compare as plain lists.
        val shown = { row: View -> listOf(R.id.labelContact, R.id.textViewClinicContact, R.id.textViewConsultNow, R.id.textViewPayNow)
            .map { row.findViewById<TextView>(it).let { v -> "${v.text} ${v.visibility}" } } }
        // A holder bound only to the clinic card is compared with one bound first to the tele
        // card; equal lists mean nothing from the tele binding is left on the row.
        assertEquals(shown(recycled(list, clinic, clinic)), shown(recycled(list, tele, clinic)))
    }

    @Test
    fun cancelFromFeedAndDeleteCardInMyActivities() {
        val (main, childId) = dashboardWith("Aarav", "12")
        book(childId, morningDay())
        // Cancel asks for confirmation in an AlertDialog, whose positive button is pressed next.
        feed(main).row("is booked").findViewById<View>(R.id.textViewCancel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Appointment cancelled", lastToast())
        // single means the child still has exactly one appointment, which is now marked cancelled
        // instead of being removed.
        assertTrue(server.backend.appointments.single { it.childId == childId }.cancelled)
        // The feed list is looked up again, since the cancel refreshes it with a "was cancelled"
        // card.
        assertNotNull(main.findViewById<RecyclerView>(R.id.recyclerViewNotification).row("was cancelled"))

        // The card can be deleted from My Activities.
        val my = Robolectric.buildActivity(MyActivitiesActivity::class.java, MyActivitiesActivity.getIntent(main)).setup().get()
        val cards = my.findViewById<RecyclerView>(R.id.recyclerViewNotification)
        // Counted before the delete, so the check below expects exactly one fewer activity for
        // this parent.
        val before = server.backend.activities.count { it.parentId == userId }
        cards.row("was cancelled").findViewById<View>(R.id.imageButtonDeleteForNotification).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Activity deleted", lastToast())
        assertEquals(before - 1, server.backend.activities.count { it.parentId == userId })
        // The card leaves the list as well as the server.
        assertFalse(cards.rows().any { "was cancelled" in it.first })
    }

    @Test
    fun feedLeftWhileLoadingShowsCardsOnReturn() {
        val (_, childId) = dashboardWith("Aarav", "12")
        // Three weeks ahead, on a day no other test books.
        book(childId, morningDay().apply { add(Calendar.DAY_OF_MONTH, 21) })
        // A second dashboard is built with its controller, because leaveWhileLoading needs the
        // controller to stop and restart it.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Requests made from here on wait, so the feed's load is still pending when the screen is
        // left.
        holdRequests()
        val list = feed(controller.get())
        leaveWhileLoading(controller)
        // list was taken before leaving and is the same view on return, now holding the booked
        // card.
        assertNotNull(list.row("is booked"))
    }

    @Test
    fun myActivitiesLeftWhileLoadingShowsCardsOnReturn() {
        val (main, childId) = dashboardWith("Aarav", "12")
        book(childId, morningDay())
        // Held before the screen is built, so its very first load waits until leaveWhileLoading
        // releases it.
        holdRequests()
        val controller = Robolectric.buildActivity(MyActivitiesActivity::class.java, MyActivitiesActivity.getIntent(main)).setup()
        leaveWhileLoading(controller)
        assertNotNull(controller.get().findViewById<RecyclerView>(R.id.recyclerViewNotification).row("is booked"))
    }
}
