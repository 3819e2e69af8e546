/*
 * Walks the doctor, clinic, department and service screens against the stub server: finding a
 * doctor and assigning it to a child, opening doctor and clinic profiles, removing an assignment,
 * and booking a service slot. Setup adds children and an optional doctor through the API, then
 * rebuilds the dashboard so that BaseFragment's shared children list matches the server. Rows are
 * found by one fixed-size layout and matched on their joined texts. Several tests alter server
 * answers or replace adapters before binding so that recycled holders can be compared, and tests
 * that hold requests use leaveWhileLoading, then check that the loader closed and the content
 * arrived.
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
import com.soldarel.connect.activity.AddDoctorActivity
import com.soldarel.connect.activity.AppointmentPreviewActivity
import com.soldarel.connect.activity.AppointmentTimeSlotActivity
import com.soldarel.connect.activity.ClinicProfileActivity
import com.soldarel.connect.activity.DepartmentDetailsActivity
import com.soldarel.connect.activity.DepartmentsActivity
import com.soldarel.connect.activity.DoctorClinicDetailsListActivity
import com.soldarel.connect.activity.DoctorClinicListActivity
import com.soldarel.connect.activity.DoctorProfileActivity
import com.soldarel.connect.activity.DoctorWithChildListActivity
import com.soldarel.connect.activity.DoctorWithClinicListActivity
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.SearchDoctorActivity
import com.soldarel.connect.activity.SelectChildAddDoctorActivity
import com.soldarel.connect.activity.ServicesActivity
import com.soldarel.connect.activity.ServicesDetailsActivity
import com.soldarel.connect.adapters.DashboardServicesListAdapter
import com.soldarel.connect.adapters.SearchDoctorListAdapter
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.fragments.ServicesFragment
import com.soldarel.connect.model.appointment.GetClinicListResponse
import com.soldarel.connect.model.clinic.ClinicsServices
import com.soldarel.connect.model.dashboard.AddPatientRequest
import com.soldarel.connect.model.dashboard.Child
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.util.SharedPreferenceManager
import kotlinx.android.synthetic.main.activity_add_doctor.*
import kotlinx.android.synthetic.main.activity_select_child_add_doctor.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** Jobs 16-18: finding, assigning and un-assigning doctors; doctor and clinic profiles; departments and services. */
class DoctorClinicTest : AppTest() {

    /** Signs in, adds [names] as children on the server (with [doctorId] assigned) and opens the dashboard again. */
    private fun dashboardWith(vararg names: String, doctorId: String? = null): MainActivity {
        // signIn gives a fresh parent, so the children added below are the parent's only ones.
        signIn()
        val userId = SharedPreferenceManager.getUserId(RuntimeEnvironment.getApplication())
        names.forEach { name ->
            val child = Child("2020-01-01T00:00:00.000Z", "Male", name, "", "Son", "")
            val id = api.callAddPatient(userId, AddPatientRequest(child)).blockingFirst().body()!!.child!!.id!!
            // Every child gets the same doctor when doctorId is given, and none when it is null.
            if (doctorId != null) api.callAssignDoctor(userId, id, doctorId).blockingFirst()
        }
        // Rebuilt so that the dashboard, and BaseFragment's shared children list, hold the
        // children just added.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    /** The signed-in parent's child [name] as the server holds it. */
    private fun member(name: String) = server.backend.members.first {
        // Filtered by parent as well as name, because every test adds children with the same
        // names.
        it.parentId == SharedPreferenceManager.getUserId(RuntimeEnvironment.getApplication()) && it.name == name
    }

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> listOf()
    }

    /** The rows the list shows, each as its texts joined. */
    private fun RecyclerView.rows(): List<Pair<String, View>> {
        // One layout at 1080 by 4000 without scrolling, so only the rows attached within that
        // height are returned.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }.map { it.texts().joinToString(" ") to it }
    }

    /** The names the catalogue rows (departments, services) show. */
    private fun RecyclerView.names() = rows().map { it.second.findViewById<TextView>(R.id.textViewServiceName).text.toString() }

    /**
     * Clicks the first row whose joined texts contain text; throws NoSuchElementException when
     * none does.
     */
    private fun RecyclerView.click(text: String) = rows().first { text in it.first }.second.performClick()

    /**
     * The cast fails the test if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun dialogMessage(): String? =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun assignDoctorToChild() {
        val main = dashboardWith("Aarav", "Isha")
        // The dashboard's add-doctor entry offers the family's children (HomeFragment.openAddDoctorActivity).
        val children = ArrayList(BaseFragment.childrenList.filter { it.aadhaar_no != "Empty" })
        // The chooser is built straight from the filtered children list.
        val select = Robolectric.buildActivity(SelectChildAddDoctorActivity::class.java,
            SelectChildAddDoctorActivity.getIntent(main, children)).setup().get()
        // The child is chosen by tapping its picture, not the row.
        select.recyclerViewChildrenList.rows().first { "Isha" in it.first }.second
            .findViewById<View>(R.id.imageViewChildPic).performClick()
        assertEquals("Isha has been selected. Assign a doctor to Isha.", select.textViewSelectedChild.text.toString())
        // Search doctor starts the add-doctor list for the chosen child.
        select.buttonSearchDoctor.performClick()

        val add = open(AddDoctorActivity::class.java)
        // With no search text the list shows four doctors.
        assertEquals(4, add.recyclerViewAddDoctor.rows().size)
        // A search that matches nobody replaces the list with the no_data_available text.
        add.editTextSearchDoctor.setText("nobody")
        assertEquals(add.getString(R.string.no_data_available), add.findViewById<TextView>(R.id.textViewNoData).text.toString())
        // A lower-case query still finds the capitalised name and leaves one row.
        add.editTextSearchDoctor.setText("rohan")
        assertEquals(1, add.recyclerViewAddDoctor.rows().size)
        add.recyclerViewAddDoctor.click("Rohan Kulkarni")
        assertEquals("Rohan Kulkarni has been added as Isha's doctor", lastToast())
        // The server keeps a child's doctors as a map whose values are doctor ids.
        assertEquals(listOf("12"), member("Isha").doctors.values.toList())

        // Adding starts the dashboard; after idle its children list carries the new assignment.
        open(MainActivity::class.java)
        idle()
        val isha = BaseFragment.childrenList.first { it.name == "Isha" }
        assertEquals(listOf("Rohan Kulkarni"), isha.assigned_child_doctors.map { it.doctor_name })

        // The same doctor again is refused with the server's message.
        val again = Robolectric.buildActivity(AddDoctorActivity::class.java,
            AddDoctorActivity.getIntent(main, isha.id ?: "")).setup().get()
        // Opened straight from getIntent with the child's id, using an empty string when the id is
        // null.
        again.recyclerViewAddDoctor.click("Rohan Kulkarni")
        assertEquals("Rohan Kulkarni is already Isha's doctor", dialogMessage())
        // The refusal leaves a single entry in the doctors map.
        assertEquals(1, member("Isha").doctors.size)
    }

    @Test
    fun searchDoctorOpensProfilesAndUnassigns() {
        // Both children get doctor 11, so the search flow below must ask which child the visit is
        // for.
        val main = dashboardWith("Aarav", "Isha", doctorId = "11")
        main.findViewById<View>(R.id.cardViewSearchDoctor).performClick()
        val search = open(SearchDoctorActivity::class.java)
        val list = search.findViewById<RecyclerView>(R.id.recyclerViewAddDoctor)
        // Setting the text directly triggers the list's filter.
        search.findViewById<TextView>(R.id.editTextSearchDoctor).text = "anjali"
        assertEquals(1, list.rows().size)
        list.click("Anjali Deshpande")
        // Two children: the chooser asks whom the visit is for.
        open(DoctorWithChildListActivity::class.java).findViewById<RecyclerView>(R.id.recyclerViewChildrenList).click("Aarav")

        // Two clinics: pick one, then the doctor's page at that clinic.
        val clinics = open(DoctorClinicListActivity::class.java)
        // Matched on part of the clinic's name.
        clinics.findViewById<RecyclerView>(R.id.recyclerViewClinicList).click("Cuddles")
        val page = open(DoctorWithClinicListActivity::class.java)
        // idle lets the doctor page finish loading before its views are tapped.
        idle()

        page.findViewById<View>(R.id.doctorLayout).performClick()
        val profile = open(DoctorProfileActivity::class.java)
        assertEquals("Paediatrician", profile.findViewById<TextView>(R.id.textViewSpecialization).text.toString())
        val handouts = profile.findViewById<RecyclerView>(R.id.recyclerViewDoctorTrending).rows().map { it.first }
        // The doctor's profile lists two handouts.
        assertEquals(2, handouts.size)
        // The first handout's text serves as the failure message.
        assertTrue(handouts[0], handouts.any { "Fever in children" in it })

        page.findViewById<View>(R.id.layoutClinic).performClick()
        val clinic = open(ClinicProfileActivity::class.java)
        // The scroll view is expected to be visible once the clinic's data has loaded.
        assertEquals(View.VISIBLE, clinic.findViewById<View>(R.id.scrollView).visibility)
        val testimonials = clinic.findViewById<RecyclerView>(R.id.recyclerViewPatientTestimonials).rows().map { it.first }
        assertTrue(testimonials.joinToString(), testimonials.any { "Very patient and kind with our son." in it })
        assertEquals(2, clinic.findViewById<RecyclerView>(R.id.recyclerViewDoctorTrending).rows().size)

        // Un-assign: the button shows only in the soldarelConnect flavor; its action is the same in every flavor.
        val button = profile.findViewById<View>(R.id.buttonUnAssignDoctor)
        // The button is hidden in this flavor, but performClick still runs its listener.
        assertEquals(View.GONE, button.visibility)
        button.performClick()
        assertEquals("Anjali Deshpande has been removed from Aarav's doctors", lastToast())
        // Only the first child's assignment goes, since the chooser picked that child.
        assertTrue(member("Aarav").doctors.isEmpty())
        idle()
        // After the removal the app starts the dashboard again.
        assertNotNull(started(MainActivity::class.java))
    }

    @Test
    fun doctorProfileLeftWhileLoadingShowsHandoutsOnReturn() {
        val main = signIn()
        // Held before the profile is built, so its handout request is still pending when it is
        // left.
        holdRequests()
        val controller = Robolectric.buildActivity(DoctorProfileActivity::class.java,
            DoctorProfileActivity.getIntent(main, ChildDoctor().apply { doctor_id = "11" }, Children())).setup()
        leaveWhileLoading(controller)
        // Both handouts of doctor 11 appear after the return.
        assertEquals(2, controller.get().findViewById<RecyclerView>(R.id.recyclerViewDoctorTrending).rows().size)
    }

    @Test
    fun profilesFinishLoadingWhenLeftOrRefused() {
        val main = signIn()
        holdRequests()
        val controller = Robolectric.buildActivity(ClinicProfileActivity::class.java,
            ClinicProfileActivity.getIntent(main, GetClinicListResponse(), ChildDoctor().apply { doctor_id = "11" })).setup()
        leaveWhileLoading(controller)
        // The scroll view shows once the released load has finished while the screen was stopped.
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.scrollView).visibility)

        // A doctor the server no longer knows: the handouts are refused, and the loader still closes.
        Robolectric.buildActivity(DoctorProfileActivity::class.java,
            DoctorProfileActivity.getIntent(main, ChildDoctor().apply { doctor_id = "99" }, Children())).setup()
        // leaveWhileLoading has already restored the immediate scheduler, so the refusal for
        // doctor 99 arrives during setup and the latest dialog, the loader, is already closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun leavingWhileTheClinicsLoadClosesTheLoader() {
        // The search screen is rebuilt from its started intent to get a controller it can leave.
        dashboardWith("Aarav", doctorId = "11").findViewById<View>(R.id.cardViewSearchDoctor).performClick()
        val search = Robolectric.buildActivity(SearchDoctorActivity::class.java, started(SearchDoctorActivity::class.java)).setup()
        search.get().findViewById<TextView>(R.id.editTextSearchDoctor).text = "anjali"
        holdRequests()
        // Tapping the doctor requests its clinics, and that request is held.
        search.get().findViewById<RecyclerView>(R.id.recyclerViewAddDoctor).click("Anjali Deshpande")
        leaveWhileLoading(search)
        // The loader closes even though the clinics answered while the screen was stopped.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun searchRowRecycledForADoctorWithAFixedTitleShowsNoOtherEducation() {
        dashboardWith("Aarav", doctorId = "11").findViewById<View>(R.id.cardViewSearchDoctor).performClick()
        val list = open(SearchDoctorActivity::class.java).findViewById<RecyclerView>(R.id.recyclerViewAddDoctor)
        // doctorsList is the adapter's own list, so the doctor added next becomes a row the
        // adapter can bind.
        val doctors = (list.adapter as SearchDoctorListAdapter).doctorsList
        doctors.add(ChildDoctor(doctor_name = "Priya Desai", specialization = "Gynaecologist"))
        // One holder is bound to row 0 and then to the added last row; its address view must end
        // up empty, not keep row 0's text.
        assertEquals("", recycled(list, 0, doctors.size - 1).findViewById<TextView>(R.id.textViewAddress).text.toString())
    }

    @Test
    fun departmentsTabDetailsAndSearch() {
        val main = dashboardWith("Aarav", "Isha")
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.navigation_departments
        idle()
        val tab = main.findViewById<RecyclerView>(R.id.recyclerViewItems)
        // Department names in the order the tab shows them.
        assertEquals(listOf("General Paediatrics", "Nutrition and Dental Care"), tab.names())
        tab.click("General Paediatrics")

        val details = open(DepartmentDetailsActivity::class.java)
        assertEquals("Check-ups, illness visits and vaccinations for children of every age.",
            details.findViewById<TextView>(R.id.textViewDeptDescription).text.toString())
        // The department lists two doctors.
        assertEquals(2, details.findViewById<RecyclerView>(R.id.recyclerViewDoctors).rows().size)
        details.findViewById<RecyclerView>(R.id.recyclerViewServices).click("Well-baby check-up")
        val service = open(ServicesDetailsActivity::class.java)
        assertEquals(2, service.findViewById<RecyclerView>(R.id.recyclerViewDoctors).rows().size)
        // The service with a doctor: which child, then the doctor's clinics on a chosen day, then the slots.
        service.findViewById<RecyclerView>(R.id.recyclerViewDoctors).click("Rohan Kulkarni")
        val children = open(DoctorWithChildListActivity::class.java).findViewById<RecyclerView>(R.id.recyclerViewChildrenList)
        // Only the family's two children are offered, in the order they were added.
        assertEquals(listOf("Aarav", "Isha"), children.rows().map { it.first })
        children.click("Isha")
        val clinics = open(DoctorClinicDetailsListActivity::class.java)
        // Tomorrow, or Tuesday on a Saturday: clinic 1 has no Sunday session, and AppointmentTest books Rohan Kulkarni
        // from two days ahead (Monday on a Saturday), so neither test sees the other's bookings.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, if (get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) 3 else 1) }
        // The date view on the clinic details list opens the picker.
        clinics.findViewById<View>(R.id.textViewDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
            day.get(Calendar.DAY_OF_MONTH)) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Cuddles n Care Children's Clinic", clinics.findViewById<TextView>(R.id.textViewClinicName).text.toString())
        clinics.findViewById<View>(R.id.textViewBookNowMorningSlot).performClick()
        val slots = open(AppointmentTimeSlotActivity::class.java)
        // The slot screen takes the day shown on the clinic list.
        assertEquals(clinics.findViewById<TextView>(R.id.textViewDate).text.toString(),
            slots.findViewById<TextView>(R.id.textViewDate).text.toString())
        // Clinic 1's morning holds 16 slots of 15 minutes: the first is offered apart, the other 15 listed.
        assertEquals(15, slots.findViewById<RecyclerView>(R.id.recyclerViewTimeSlots).adapter?.itemCount)

        // The tab's search opens the departments screen, which filters as the user types.
        main.findViewById<View>(R.id.editTextSearch).performClick()
        // The tab's search field starts the departments screen instead of filtering in place.
        val departments = open(DepartmentsActivity::class.java)
        departments.findViewById<TextView>(R.id.editTextSearch).text = "dental"
        // Filtering ignores case, so "dental" finds the department whose name has "Dental".
        assertEquals(listOf("Nutrition and Dental Care"), departments.findViewById<RecyclerView>(R.id.recyclerViewDepartments).names())

        // Booked (a service with a fee goes straight to the preview), it keeps its name and fee: its card shows the
        // service with Pay now.
        slots.findViewById<RecyclerView>(R.id.recyclerViewTimeSlots).rows().last().second.performClick()
        // The last listed slot is chosen; a service with a fee goes straight to the preview.
        slots.findViewById<View>(R.id.buttonNext).performClick()
        open(AppointmentPreviewActivity::class.java).findViewById<View>(R.id.buttonConfirm).performClick()
        // Back on the dashboard, the activities tab shows the new card.
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.navigation_activities
        idle()
        val card = main.findViewById<RecyclerView>(R.id.recyclerViewNotification).rows()
            .first { "Well-baby check-up for Isha with Rohan Kulkarni is booked" in it.first }.second
        // For a service booking the card's time field reads Service.
        assertEquals("Service", card.findViewById<TextView>(R.id.textViewAppointmentTime).text.toString())
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.textViewPayNow).visibility)
    }

    @Test
    fun serviceRowsRecycledFromAnotherShowTheirOwnIconAndFee() {
        val main = dashboardWith("Aarav")
        // The app_id resource is what the service and department calls are keyed by.
        val appId = main.getString(R.string.app_id)
        // Sorted by name, the two services destructure as the diet service and then the well-baby
        // service.
        val (diet, wellBaby) = api.getClinicServicesList(appId).blockingFirst().body()!!.clinic_services!!.sortedBy { it.service_name }
        // A service with an icon and a doctor without a fee, as the server may send them.
        diet.service = ClinicsServices.Service(icon = BuildConfig.API_BASE_URL + "connect-media/clinic/reception.png")
        // The well-baby service's second doctor is left without a fee.
        wellBaby.doctors!![1].fee = null
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.navigation_services
        idle()
        val tab = main.findViewById<RecyclerView>(R.id.recyclerViewItems)
        // The tab's adapter is replaced with one over the two altered services.
        tab.adapter = DashboardServicesListAdapter(listOf(diet, wellBaby), main.currentFragment as ServicesFragment)
        val department = api.getClinicDepartmentsList(appId).blockingFirst().body()!!.clinic_departments!![0]
        // The department is given the same two altered services.
        department.clinic_services = arrayListOf(diet, wellBaby)
        val inDepartment = Robolectric.buildActivity(DepartmentDetailsActivity::class.java,
            DepartmentDetailsActivity.getIntent(main, department)).setup().get().findViewById<RecyclerView>(R.id.recyclerViewServices)
        val doctors = Robolectric.buildActivity(ServicesDetailsActivity::class.java, ServicesDetailsActivity.getIntent(main, wellBaby,
            BaseFragment.childrenList)).setup().get().findViewById<RecyclerView>(R.id.recyclerViewDoctors)
        // No load of the other service's icon is left pending on its row, and no other doctor's fee is shown.
        assertEquals(listOf(null, null, ""), listOf(tab, inDepartment).map {
            // Each list binds one holder to row 0 and then to row 1; a null Glide tag on the icon
            // means no load from the other row is left pending.
            recycled(it, 0, 1).findViewById<View>(R.id.imageViewServicePic).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        } + recycled(doctors, 0, 1).findViewById<TextView>(R.id.textViewDoctorFee).text.toString())
    }

    @Test
    fun servicesSortedByNameAndNeedAChildToBook() {
        // Signed in without children, so booking a service must be refused.
        val main = signIn()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.navigation_services
        idle()
        main.findViewById<View>(R.id.editTextSearch).performClick()
        val services = open(ServicesActivity::class.java)
        val list = services.findViewById<RecyclerView>(R.id.recyclerViewServices)
        // Services are listed sorted by name.
        assertEquals(listOf("Diet consultation", "Well-baby check-up"), list.names())
        list.click("Diet consultation")

        val details = open(ServicesDetailsActivity::class.java)
        details.findViewById<RecyclerView>(R.id.recyclerViewDoctors).click("Kavita Rao")
        // Without a child on the account, picking a doctor shows error_no_child instead of moving
        // on to booking.
        assertEquals(details.getString(R.string.error_no_child), lastToast())
    }

    @Test
    fun servicesLeftWhileLoadingShowOnReturn() {
        val main = signIn()
        // Held so that the services request is still pending when the screen is left.
        holdRequests()
        val controller = Robolectric.buildActivity(ServicesActivity::class.java, ServicesActivity.getIntent(main)).setup()
        leaveWhileLoading(controller)
        // Both services show, in name order, once the held request answers during the leave.
        assertEquals(listOf("Diet consultation", "Well-baby check-up"),
            controller.get().findViewById<RecyclerView>(R.id.recyclerViewServices).names())
    }
}
