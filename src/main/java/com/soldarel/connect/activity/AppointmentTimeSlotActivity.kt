/*
 * Shows a doctor's bookable time slots for one clinic and date, lets the user pick one, and passes
 * it to the next booking screen. setUpDataWithView copies the intent extras into fields, builds
 * the list, styles the week strip and makes the first slot request. Weekday taps,
 * setHeaderDateAndCallApi and the first load all send the current selectedDate through
 * callAppointmentTimeSlotApi. Each response goes to setData, which chooses between the
 * clinic-status branch and the slot branch by typeOfClinic and schedule; validateTimeSlotData and
 * setTimeSlotData then split the slots between a featured button and the list. The featured
 * button's tag and the adapter's last selected position together record the chosen slot, and
 * onNextButtonClick reads both to decide where to go next.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.adapters.AppointmentTimeSlotListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.appointment.AppointmentTimeSlotResponse
import com.soldarel.connect.model.appointment.GetClinicListResponse
import com.soldarel.connect.model.appointment.Slot
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboardNotifications.AppointmentTimeslot
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.NetworkUtilities

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_appointment_time_slot.*

import java.util.ArrayList
import java.util.Calendar

import kotlin.jvm.internal.Ref

/**
 * Receives list taps through onListItemClick as Int values, but the Int passed in is not read; the
 * chosen row is taken from the adapter's last selected position.
 */
class AppointmentTimeSlotActivity : BaseActivity(), OnListItemClickListener<Int> {

    /**
     * Created in setUpDataWithView before any slot request is made. It is handed timeSlotsList,
     * which the code below changes and then reports with notifyDataSetChanged.
     */
    private lateinit var appointmentTimeSlotListAdapter: AppointmentTimeSlotListAdapter

    /**
     * Rows shown in the list. In the normal layout these are all server slots except the first; in
     * edit mode on the original date they are all of them. Its indexes match the adapter's
     * selected position, which onNextButtonClick uses to pick a slot.
     */
    private val timeSlotsList: MutableList<Slot> = mutableListOf()
    /**
     * Slots from the latest response, in server order, with online morning slots before evening
     * ones. Index 0 is the slot featured on buttonAvailableNextSlot. setData clears this list at
     * the start of every response.
     */
    private val timeSlotsListFromServer: MutableList<Slot> = mutableListOf()
    /**
     * Holds the most recent slot request so that onDestroy can dispose it.
     */
    private var disposableTimeSlots: Disposable? = null
    private var isEdit: Boolean = false

    /**
     * The slot handed to the next screen. In edit mode it starts as the already booked slot, and
     * onNextButtonClick replaces it with the user's choice.
     */
    private var selectedTimeSlot: Slot = Slot()
    private var doctor: ChildDoctor = ChildDoctor()
    private var appointmentTimeSlot: AppointmentTimeslot = AppointmentTimeslot()
    private var childId: String = ""
    private var childName: String = ""
    private var selectedClinicId: String = ""
    private var selectedClinicName: String = ""
    /**
     * Date text exactly as passed in and shown in the header; selectedDate is derived from it.
     */
    private var headerDate: String = ""
    /**
     * Date sent to the slot API, in dash-separated form. The date picker and weekday taps update
     * it.
     */
    private var selectedDate: String = ""
    private var typeOfClinic: String = ""
    private var videoFee: String = ""
    private var schedule: String = ""
    private var selectedAppointmentId: String = ""
    private var clinicLogoUrl: String = ""
    private var clinicResponse: GetClinicListResponse = GetClinicListResponse()
    /**
     * The value of selectedDate on entry. Edit mode compares the two so that the booked slot shows
     * as confirmed only on the appointment's original day.
     */
    private var currentSelectedDate: String = ""
    /**
     * Read with Bundle.getInt, so a missing extra gives 0.
     */
    private var clinicServiceId: Int = 0
    private var bookingType: String = ""
    /**
     * Extra keys shared by getIntent and setUpDataWithView. The service id and booking type use
     * literal keys written in both places instead, and those two places must stay in step.
     */
    companion object {
        private const val ARG_DOCTOR = "ARG_DOCTOR"
        private const val ARG_CHILD = "ARG_CHILD"
        private const val ARG_CHILD_NAME = "ARG_CHILD_NAME"
        private const val ARG_HEADER_DATE = "ARG_HEADER_DATE"
        private const val ARG_CLINIC = "ARG_CLINIC"
        private const val ARG_TYPE_OF_CLINIC = "ARG_TYPE_OF_CLINIC"
        private const val ARG_VIDEO_FEE = "ARG_VIDEO_FEE"
        private const val ARG_SCHEDULE = "ARG_SCHEDULE"
        private const val ARG_APPO_TIMESLOT = "ARG_APPO_TIMESLOT"
        private const val ARG_CLINIC_NAME = "ARG_CLINIC_NAME"
        private const val ARG_IS_EDIT = "ARG_IS_EDIT"
        private const val ARG_CLINIC_RESPONSE = "ARG_CLINIC_RESPONSE"
        private const val ARG_APPOINTMENT_ID = "ARG_APPOINTMENT_ID"
        /**
         * Builds the launch intent. Edit callers pass the booked slot and the appointment id,
         * while new bookings can rely on the defaults, because setUpDataWithView reads those two
         * only when isEdit is true. If clinicResponse is null, the screen falls back to an empty
         * GetClinicListResponse.
         */
        fun getIntent(
            activity: Activity, doctor: ChildDoctor, childId: String, childName: String,
            headerDate: String, selectedClinicId: String, typeOfClinic: String, videoFee: String,
            schedule: String, selectedClinicName: String, isEdit: Boolean, clinicResponse: GetClinicListResponse?,
            clinicServiceId: Int = 0, bookingType: String = "",
            appointmentTimeSlot: AppointmentTimeslot = AppointmentTimeslot(), appointmentId: String = "") : Intent {
            return Intent(activity, AppointmentTimeSlotActivity::class.java).apply {
                putExtra(ARG_DOCTOR, doctor)
                putExtra(ARG_CHILD, childId)
                putExtra(ARG_CHILD_NAME, childName)
                putExtra(ARG_HEADER_DATE, headerDate)
                putExtra(ARG_CLINIC, selectedClinicId)
                putExtra(ARG_TYPE_OF_CLINIC, typeOfClinic)
                putExtra(ARG_VIDEO_FEE, videoFee)
                putExtra(ARG_SCHEDULE, schedule)
                putExtra(ARG_APPO_TIMESLOT, appointmentTimeSlot)
                putExtra(ARG_CLINIC_NAME, selectedClinicName)
                putExtra(ARG_IS_EDIT, isEdit)
                putExtra(ARG_CLINIC_RESPONSE, clinicResponse)
                putExtra("clinic_service_id", clinicServiceId)
                putExtra("booking_type", bookingType)
                putExtra(ARG_APPOINTMENT_ID, appointmentId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setUpDataWithView, which reaches views through the
        // synthetic accessors.
        setContentView(R.layout.activity_appointment_time_slot)
        setUpDataWithView()
    }

    /**
     * Reads every extra into fields first, because the view setup and the first slot request below
     * depend on them. A missing string extra becomes an empty string, not null.
     */
    private fun setUpDataWithView() {
        startFwdAnimation(this)
        isEdit = intent?.getBooleanExtra(ARG_IS_EDIT, false) ?: false
        typeOfClinic = intent?.getStringExtra(ARG_TYPE_OF_CLINIC) ?: ""
        videoFee = intent?.getStringExtra(ARG_VIDEO_FEE) ?: ""
        clinicResponse = intent?.getParcelableExtra(ARG_CLINIC_RESPONSE) ?: GetClinicListResponse()

        // Slot views start hidden and become visible only when setTimeSlotData has slots to show,
        // so nothing stale appears while the first request runs.
        setViewVisibilityBasedOnData(View.GONE)
        recyclerViewTimeSlots.layoutManager = LinearLayoutManager(this)
        // typeOfClinic is also passed to the adapter, so it must be read before this line.
        appointmentTimeSlotListAdapter = AppointmentTimeSlotListAdapter(timeSlotsList, typeOfClinic, this)
        recyclerViewTimeSlots.adapter = appointmentTimeSlotListAdapter

        selectedClinicName = intent?.getStringExtra(ARG_CLINIC_NAME) ?: ""
        textViewClinicTitle.text = selectedClinicName
        childId = intent?.getStringExtra(ARG_CHILD) ?: ""
        childName = intent?.getStringExtra(ARG_CHILD_NAME) ?: ""
        selectedClinicId = intent?.getStringExtra(ARG_CLINIC) ?: ""
        clinicServiceId = intent?.extras?.getInt("clinic_service_id") ?: 0
        bookingType = intent?.extras?.getString("booking_type") ?: ""

        doctor = intent?.getParcelableExtra(ARG_DOCTOR) ?: ChildDoctor()
        textViewDoctorsName?.text = AppAndroidUtils.getDoctorNameWithDr(doctor.doctor_name)

        // A few doctors show a fixed specialization instead of the one from the server
        if (doctor.doctor_name == "Meera Kapoor") {
            textViewDoctorSpecialist?.text = "Wellness & Lifestyle Consultant"
        } else if (doctor.doctor_name == "Priya K Desai") {
            textViewDoctorSpecialist?.text = "Infertility Specialist"
        } else if (doctor.doctor_name == "Kavya Iyer") {
            textViewDoctorSpecialist?.text = "OBG Physiotherapist"
        } else {
            textViewDoctorSpecialist?.text = doctor.specialization
        }
        val doctorUrl = doctor.doctor_profile_img
        // The last argument is true only when the gender equals "male" ignoring case. Any other
        // value, including null, gives false.
        loadDoctorImageGenderWise(doctorUrl, imageViewDocPic, doctor.doctor_gender.equals("male", ignoreCase = true))

        schedule = intent?.getStringExtra(ARG_SCHEDULE) ?: ""
        headerDate = intent?.getStringExtra(ARG_HEADER_DATE) ?: ""
        textViewDate.text = headerDate
        // Converts the header text to the dash form that the slot request and the date picker seed
        // both read.
        selectedDate = AppAndroidUtils.getDateWithDashSeparator(headerDate)
        currentSelectedDate = selectedDate
        if (isEdit) {
            appointmentTimeSlot = intent?.getParcelableExtra(ARG_APPO_TIMESLOT)
                ?: AppointmentTimeslot()
            // Rebuilds the booked slot from the edit appointment, marked true, so that
            // setTimeSlotData can show its times on the featured button.
            selectedTimeSlot = Slot(
                true, appointmentTimeSlot.end_time,
                appointmentTimeSlot.schedule,
                appointmentTimeSlot.start_time)
            selectedAppointmentId = intent?.getStringExtra(ARG_APPOINTMENT_ID) ?: ""
        }
        // Offline and service clinics send the schedule, so the response is judged against that
        // part of the day. Online clinics send an empty schedule and read both the morning and
        // evening lists. Any other type makes no request, and the slot views stay hidden.
        when (typeOfClinic) {
            "OFFLINE", "service" -> {
                callAppointmentTimeSlotApi(doctor.doctor_id ?: "", selectedClinicId, selectedDate, schedule)
            }

            "ONLINE" -> {
                callAppointmentTimeSlotApi(doctor.doctor_id ?: "", selectedClinicId, selectedDate, "")
            }
        }

        // Order matters: the working-day pass paints every day black or gray with a transparent
        // marker, and the next call then paints the shown day blue. In the reverse order the
        // highlight would be overwritten.
        applyClinicWorkingWeekDay()
        applySelectedWeekDay()

        // Seeds the date picker from selectedDate. Calendar.MONTH is zero-based, so a March date
        // stores 2 here.
        val cal = Calendar.getInstance()
        cal.time = AppAndroidUtils.getDateObjFromYYYYmmDDFormat(selectedDate)
        // Each part is wrapped in an IntRef, a mutable box, before it is handed to the listener.
        val year = Ref.IntRef().apply { element = cal.get(Calendar.YEAR) }
        val month = Ref.IntRef().apply { element = cal.get(Calendar.MONTH) }
        val day = Ref.IntRef().apply { element = cal.get(Calendar.DAY_OF_MONTH) }
        textViewDate.setOnClickListener(DatePickerOnClickListener(this, year, month, day))

        buttonBack.setOnClickListener { onBackPressed() }

        // Days outside the clinic's working days were disabled by applyClinicWorkingWeekDay. A
        // disabled view does not deliver clicks, so while the strip is shown these fire only for
        // working days.
        textViewMon?.setOnClickListener { clickOnWeekDays("Monday") }
        textViewTue?.setOnClickListener { clickOnWeekDays("Tuesday") }
        textViewWes?.setOnClickListener { clickOnWeekDays("Wednesday") }
        textViewThu?.setOnClickListener { clickOnWeekDays("Thursday") }
        textViewFri?.setOnClickListener { clickOnWeekDays("Friday") }
        textViewSat?.setOnClickListener { clickOnWeekDays("Saturday") }
        textViewSun?.setOnClickListener { clickOnWeekDays("Sunday") }
    }

    // Moves the shown date within its week to the tapped weekday
    private fun clickOnWeekDays(selectedDay: String) {
        // Offsets follow a Monday-to-Sunday week: the step is the tapped day's index minus the
        // shown day's index, with Monday as 0 and Sunday as 6. For example, shown Thursday (3) and
        // tapped Monday (0) gives -3, so three days are subtracted. Shown Monday and tapped Sunday
        // gives +6. Each branch computes from the date currently in the header and writes the
        // result back there.
        val shownWeekday = AppAndroidUtils.getTodayWeekDay(textViewDate.text.toString())
        // If no weekday can be read from the header, nothing changes and no request is made.
        if (shownWeekday.isNotEmpty()) {
            if (shownWeekday == "Monday") {
                if (selectedDay == "Monday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 0)
                if (selectedDay == "Tuesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 1)
                if (selectedDay == "Wednesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 2)
                if (selectedDay == "Thursday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 3)
                if (selectedDay == "Friday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 4)
                if (selectedDay == "Saturday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 5)
                if (selectedDay == "Sunday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 6)
            }
            // shownWeekday was read once, before any rewrite, so only one outer branch runs even
            // though the header text has changed by the time later checks run.
            if (shownWeekday == "Tuesday") {
                if (selectedDay == "Monday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 1)
                if (selectedDay == "Tuesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 0)
                if (selectedDay == "Wednesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 1)
                if (selectedDay == "Thursday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 2)
                if (selectedDay == "Friday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 3)
                if (selectedDay == "Saturday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 4)
                if (selectedDay == "Sunday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 5)
            }
            if (shownWeekday == "Wednesday") {
                if (selectedDay == "Monday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 2)
                if (selectedDay == "Tuesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 1)
                if (selectedDay == "Wednesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 0)
                if (selectedDay == "Thursday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 1)
                if (selectedDay == "Friday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 2)
                if (selectedDay == "Saturday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 3)
                if (selectedDay == "Sunday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 4)
            }
            if (shownWeekday == "Thursday") {
                if (selectedDay == "Monday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 3)
                if (selectedDay == "Tuesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 2)
                if (selectedDay == "Wednesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 1)
                if (selectedDay == "Thursday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 0)
                if (selectedDay == "Friday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 1)
                if (selectedDay == "Saturday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 2)
                if (selectedDay == "Sunday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 3)
            }
            if (shownWeekday == "Friday") {
                if (selectedDay == "Monday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 4)
                if (selectedDay == "Tuesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 3)
                if (selectedDay == "Wednesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 2)
                if (selectedDay == "Thursday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 1)
                if (selectedDay == "Friday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 0)
                if (selectedDay == "Saturday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 1)
                if (selectedDay == "Sunday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 2)
            }
            if (shownWeekday == "Saturday") {
                if (selectedDay == "Monday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 5)
                if (selectedDay == "Tuesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 4)
                if (selectedDay == "Wednesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 3)
                if (selectedDay == "Thursday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 2)
                if (selectedDay == "Friday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 1)
                if (selectedDay == "Saturday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 0)
                if (selectedDay == "Sunday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 1)
            }
            if (shownWeekday == "Sunday") {
                if (selectedDay == "Monday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 6)
                if (selectedDay == "Tuesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 5)
                if (selectedDay == "Wednesday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 4)
                if (selectedDay == "Thursday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 3)
                if (selectedDay == "Friday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 2)
                if (selectedDay == "Saturday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByMinusDays(textViewDate.text.toString(), 1)
                if (selectedDay == "Sunday")
                    textViewDate?.text = AppAndroidUtils.getWeekDayDatesByAddDays(textViewDate.text.toString(), 0)
            }
            // Sends the new date to the server. The week strip highlight is refreshed only when a
            // response reaches setData.
            setWeekDaysCallApi()
        }
    }

    /**
     * Requests slots for the date now in the header, using the same clinic-type rule as the first
     * load. For any other clinic type it only updates selectedDate.
     */
    private fun setWeekDaysCallApi() {
        // Reads the date back from the header text, which weekday taps change, and keeps it as the
        // selected date.
        val dateWithDashSeparator = AppAndroidUtils.getDateWithDashSeparator(textViewDate.text.toString())
        selectedDate = dateWithDashSeparator
        when (typeOfClinic) {
            "OFFLINE", "service" -> {
                callAppointmentTimeSlotApi(doctor.doctor_id ?: "", selectedClinicId, dateWithDashSeparator, schedule)
            }

            "ONLINE" -> {
                callAppointmentTimeSlotApi(doctor.doctor_id ?: "", selectedClinicId, dateWithDashSeparator, "")
            }
        }
    }

    /**
     * Styles the week strip from the clinic's working days. With no working days the strip is
     * hidden and the day views keep whatever style they had. Otherwise each day gets the
     * transparent marker, and is black and enabled if it is a working day, or gray and disabled if
     * not. The == true checks treat a null flag as not working.
     */
    private fun applyClinicWorkingWeekDay() {
        if (clinicResponse.clinic_working_day == null || clinicResponse.clinic_working_day!!
                .isEmpty()) {
            llWeekDays?.visibility = View.GONE
        } else {
            llWeekDays?.visibility = View.VISIBLE
            val work_day = AppAndroidUtils.getClinicWorkingDaysAll(clinicResponse.clinic_working_day
                ?: mutableListOf())
            if (work_day.monday == true) {
                textViewMon.setTextColor(ContextCompat.getColor(this, R.color.black))
                textViewMon.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, R.drawable.bg_circle_transparent)
                textViewMon.isEnabled = true
            } else {
                textViewMon.setTextColor(ContextCompat.getColor(this, R.color.gray))
                textViewMon.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bg_circle_transparent)
                textViewMon.isEnabled = false
            }
            if (work_day.tuesday == true) {
                textViewTue.setTextColor(ContextCompat.getColor(this, R.color.black))
                textViewTue.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, R.drawable.bg_circle_transparent)
                textViewTue.isEnabled = true
            } else {
                textViewTue.setTextColor(ContextCompat.getColor(this, R.color.gray))
                textViewTue.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bg_circle_transparent)
                textViewTue.isEnabled = false
            }
            if (work_day.wednesday == true) {
                textViewWes.setTextColor(ContextCompat.getColor(this, R.color.black))
                textViewWes.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, R.drawable.bg_circle_transparent)
                textViewWes.isEnabled = true
            } else {
                textViewWes.setTextColor(ContextCompat.getColor(this, R.color.gray))
                textViewWes.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bg_circle_transparent)
                textViewWes.isEnabled = false
            }
            if (work_day.thursday == true) {
                textViewThu.setTextColor(ContextCompat.getColor(this, R.color.black))
                textViewThu.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, R.drawable.bg_circle_transparent)
                textViewThu.isEnabled = true
            } else {
                textViewThu.setTextColor(ContextCompat.getColor(this, R.color.gray))
                textViewThu.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bg_circle_transparent)
                textViewThu.isEnabled = false
            }
            if (work_day.friday == true) {
                textViewFri.setTextColor(ContextCompat.getColor(this, R.color.black))
                textViewFri.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, R.drawable.bg_circle_transparent)
                textViewFri.isEnabled = true
            } else {
                textViewFri.setTextColor(ContextCompat.getColor(this, R.color.gray))
                textViewFri.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bg_circle_transparent)
                textViewFri.isEnabled = false
            }
            if (work_day.saturday == true) {
                textViewSat.setTextColor(ContextCompat.getColor(this, R.color.black))
                textViewSat.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, R.drawable.bg_circle_transparent)
                textViewSat.isEnabled = true
            } else {
                textViewSat.setTextColor(ContextCompat.getColor(this, R.color.gray))
                textViewSat.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bg_circle_transparent)
                textViewSat.isEnabled = false
            }
            if (work_day.sunday == true) {
                textViewSun.setTextColor(ContextCompat.getColor(this, R.color.black))
                textViewSun.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, R.drawable.bg_circle_transparent)
                textViewSun.isEnabled = true
            } else {
                textViewSun.setTextColor(ContextCompat.getColor(this, R.color.gray))
                textViewSun.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bg_circle_transparent)
                textViewSun.isEnabled = false
            }
        }
    }

    /**
     * Marks the day shown in the header in blue with the filled marker. It only adds this mark, so
     * clearing the previous day's mark depends on applyClinicWorkingWeekDay running first. If no
     * weekday can be read, the strip is left as it is.
     */
    private fun applySelectedWeekDay() {
        val shownWeekday = AppAndroidUtils.getTodayWeekDay(textViewDate.text.toString())
        if (shownWeekday.isNotEmpty()) {
            when (shownWeekday) {
                "Saturday" -> {
                    textViewSat.setTextColor(
                        ContextCompat.getColor(this, R.color.blue_header_color))
                    textViewSat.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, 0, R.drawable.bg_circle_blue_10dp)
                }

                "Monday" -> {
                    textViewMon.setTextColor(
                        ContextCompat.getColor(this, R.color.blue_header_color))
                    textViewMon.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, 0, R.drawable.bg_circle_blue_10dp)
                }

                "Sunday" -> {
                    textViewSun.setTextColor(
                        ContextCompat.getColor(this, R.color.blue_header_color))
                    textViewSun.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, 0, R.drawable.bg_circle_blue_10dp)
                }

                "Wednesday" -> {
                    textViewWes.setTextColor(
                        ContextCompat.getColor(this, R.color.blue_header_color))
                    textViewWes.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, 0, R.drawable.bg_circle_blue_10dp)
                }

                "Tuesday" -> {
                    textViewTue.setTextColor(
                        ContextCompat.getColor(this, R.color.blue_header_color))
                    textViewTue.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, 0, R.drawable.bg_circle_blue_10dp)
                }

                "Thursday" -> {
                    textViewThu.setTextColor(
                        ContextCompat.getColor(this, R.color.blue_header_color))
                    textViewThu.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, 0, R.drawable.bg_circle_blue_10dp)
                }

                "Friday" -> {
                    textViewFri.setTextColor(
                        ContextCompat.getColor(this, R.color.blue_header_color))
                    textViewFri.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, 0, R.drawable.bg_circle_blue_10dp)
                }
            }
        }
    }

    /**
     * monthOfYear must be 1-based, e.g. 3 for March. selectedDate is updated even when the date
     * is unchanged. Slots reload only when the formatted date differs from the header, so picking
     * the shown date again does nothing visible.
     */
    fun setHeaderDateAndCallApi(dayOfMonth: Int, monthOfYear: Int, year: Int) {
        // Rebuilds the dash-form date from the picker's parts, then derives the header form from
        // it, so the two stay consistent.
        selectedDate = AppAndroidUtils.getDateWithDashSeparator(dayOfMonth, monthOfYear, year)
        val dateMMMddYYYYformat = AppAndroidUtils.getDateMMMddYYYYformat(selectedDate)

        // Both sides are trimmed so that whitespace alone cannot trigger a reload.
        if (textViewDate?.text?.trim() != dateMMMddYYYYformat.trim()) {
            textViewDate?.text = dateMMMddYYYYformat
            // Uses the same clinic-type rule as the first load. Other clinic types change the
            // header but make no request.
            when (typeOfClinic) {
                "OFFLINE", "service" -> {
                    callAppointmentTimeSlotApi(doctor.doctor_id ?: "", selectedClinicId, selectedDate, schedule)
                }

                "ONLINE" -> {
                    callAppointmentTimeSlotApi(doctor.doctor_id ?: "", selectedClinicId, selectedDate, "")
                }
            }
        }
    }

    /**
     * Disposing stops the pending response from touching views after the screen is destroyed. The
     * loader is dismissed here because neither subscribe callback will run to dismiss it.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposableTimeSlots?.dispose()
        dismissLoader()
    }

    /**
     * Loads slots for one date. The util converts the date to UTC before it is sent, and isEdit is
     * sent too. With no connection, no request is made; the no-internet message appears in the
     * shared empty-state layout and the slot views are hidden.
     */
    private fun callAppointmentTimeSlotApi(
        doctorId: String,
        clinicId: String,
        appointmentDate: String,
        schedule: String
    ) {
        if (NetworkUtilities.isInternet(this)) {
            showLoader()
            // The work runs on the io scheduler and results arrive on the main thread, so both
            // callbacks can touch views.
            disposableTimeSlots = RetrofitApiClient.createService(ApiInterface::class.java)
                .callGetAppointmentTimeSlots(
                    doctorId,
                    clinicId,
                    AppAndroidUtils.getUTCDateFromyyyyMMdd(appointmentDate),
                    schedule,
                    isEdit
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    if (response.isSuccessful) {
                        // Passes the schedule used for this request, which is the empty string for
                        // online clinics, not the schedule field.
                        setData(response.body(), schedule)
                    } else {
                        // A 401 goes to handleAuthorizationFailed instead of an error dialog.
                        // Other failures show the message parsed from the error body.
                        if (response.code() == 401) {
                            handleAuthorizationFailed()
                        } else {
                            val errorResponse = ErrorUtils.parseError(response)
                            showAPIErrorDialog(errorResponse.message)
                        }
                    }
                    // Runs after every branch of the success callback, so the loader closes
                    // whether or not the response was usable.
                    dismissLoader()
                }, { _ ->
                    dismissLoader()
                    // Errors thrown by the request stream arrive here, and the slot views keep
                    // their previous state.
                    showErrorDialog()
                })
        } else {
            // The no-data text view is reused for the connection message.
            textViewNoData.text = getString(R.string.no_internet_connection)
            setViewVisibilityBasedOnData(View.GONE)
            layoutNoInternet.visibility = View.VISIBLE
        }
    }

    /**
     * Applies one slot response. For offline and service clinics, the schedule decides which
     * availability flag applies, and an unavailable clinic shows its status message instead of
     * slots. Online clinics always go to validation. Afterwards it sets the clinic logo, hides the
     * slot label and featured button when there are no slots, and restyles the week strip for the
     * date now shown.
     */
    private fun setData(response: AppointmentTimeSlotResponse?, schedule: String) {
        // Cleared first so that slots from an earlier date never mix with this response;
        // validateTimeSlotData refills it.
        timeSlotsListFromServer.clear()
        when (typeOfClinic) {
            "OFFLINE", "service" -> {
                // A schedule other than Morning or Evening, including an empty one, matches
                // neither branch. No slots are loaded in that case, and the list stays empty.
                if (schedule.isNotEmpty() && schedule.equals("Morning", ignoreCase = true)) {
                    // Only an explicit false counts as unavailable. A null response, clinic or
                    // flag still goes on to validation, where missing slots show the no-slot
                    // message.
                    if (response?.clinic?.current_status?.is_available_in_morning != false) {
                        validateTimeSlotData(response)
                    } else {
                        setViewsForClinicStatus()
                        // Shows the server's message, or leaves the status blank when none is
                        // given.
                        textViewErrorClinicStatus.text =
                            response?.clinic?.current_status?.morning_availibility_msg
                                ?: ""
                    }
                } else if (schedule.isNotEmpty() && schedule.equals("Evening", ignoreCase = true)) {
                    if (response?.clinic?.current_status?.is_available_in_evening != false) {
                        validateTimeSlotData(response)
                    } else {
                        setViewsForClinicStatus()
                        textViewErrorClinicStatus.text =
                            response?.clinic?.current_status?.evening_availibility_msg
                                ?: ""
                    }
                }
            }

            "ONLINE" -> {
                validateTimeSlotData(response)
            }
        }

        // Uses the clinic logo from the response when it is present and non-empty, and passes it on.
        clinicLogoUrl = response?.clinic?.logo ?: ""
        if (response?.clinic?.logo != null && response.clinic?.logo?.isNotEmpty() == true) {
            Glide.with(this)
                .load(response.clinic?.logo)
                .into(imageViewClinicPic)
        } else {
            // Fall back to the app icon unless this is the main app build
            if (BuildConfig.FLAVOR != "soldarelConnect") {
                Glide.with(this)
                    .load(R.drawable.app_icon)
                    .into(imageViewClinicPic)
            }
        }

        // Covers the clinic-unavailable branch, which does not hide the label and featured button
        // by itself. When validation already found no slots, this repeats that hiding.
        if (typeOfClinic == "OFFLINE" || typeOfClinic == "service") {
            if (response?.appointment_slots?.slots.isNullOrEmpty()) {
                textViewSlotLabel.visibility = View.GONE
                buttonAvailableNextSlot.visibility = View.GONE
            }
        } else if (typeOfClinic == "ONLINE") {
            // Merges the online lists in the same morning-then-evening order that
            // validateTimeSlotData uses.
            val tempList: MutableList<Slot> = mutableListOf()
            tempList.addAll(response?.online_appointment_slots?.morning_slot?.slots ?: mutableListOf())
            tempList.addAll(response?.online_appointment_slots?.evening_slot?.slots ?: mutableListOf())
            if (tempList.isEmpty()) {
                textViewSlotLabel.visibility = View.GONE
                buttonAvailableNextSlot.visibility = View.GONE
            }
        }

        // Runs again because the header date may have changed through a weekday tap since the
        // strip was last styled.
        applyClinicWorkingWeekDay()
        applySelectedWeekDay()
    }

    /**
     * Fills timeSlotsListFromServer from the response for the current clinic type. An empty result
     * shows the no-slot message and hides all slot views. Otherwise the adapter's selection is
     * reset to -1, meaning nothing is picked, before the new slots are added and setTimeSlotData
     * lays them out.
     */
    private fun validateTimeSlotData(response: AppointmentTimeSlotResponse?) {
        when (typeOfClinic) {
            "OFFLINE", "service" -> {
                if (response?.appointment_slots?.slots.isNullOrEmpty()) {
                    textViewNoData.text = getString(R.string.no_time_slots_available)
                    layoutNoInternet.visibility = View.VISIBLE
                    setViewVisibilityBasedOnData(View.GONE)
                } else {
                    appointmentTimeSlotListAdapter.setLastSelectedPosition(-1)
                    // The emptiness check above guarantees the slot list is non-null here.
                    timeSlotsListFromServer.addAll(response?.appointment_slots?.slots!!)
                    layoutNoInternet.visibility = View.GONE
                    setTimeSlotData()
                }
            }

            "ONLINE" -> {
                // Morning slots come before evening slots, so index 0 is the first morning slot
                // when there is one, and otherwise the first evening slot.
                val tempList: MutableList<Slot> = mutableListOf()
                tempList.addAll(response?.online_appointment_slots?.morning_slot?.slots ?: mutableListOf())
                tempList.addAll(response?.online_appointment_slots?.evening_slot?.slots ?: mutableListOf())
                if (tempList.isEmpty()) {
                    textViewNoData.text = getString(R.string.no_time_slots_available)
                    layoutNoInternet.visibility = View.VISIBLE
                    setViewVisibilityBasedOnData(View.GONE)
                } else {
                    appointmentTimeSlotListAdapter.setLastSelectedPosition(-1)
                    timeSlotsListFromServer.addAll(tempList)
                    layoutNoInternet.visibility = View.GONE
                    setTimeSlotData()
                }
            }
        }
    }

    /**
     * Splits timeSlotsListFromServer between the featured button and the list, and resets the
     * featured button to its unselected look.
     */
    private fun setTimeSlotData() {

        timeSlotsList.clear()
        textViewSlotLabel.visibility = View.VISIBLE
        buttonAvailableNextSlot.visibility = View.VISIBLE
        if (typeOfClinic == "ONLINE") {
            // Online slots get a camera icon at the end of the featured button.
            buttonAvailableNextSlot.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_videocam_blue_24dp, 0)
        }
        // The strings "NotSelected" and "selected" hold the featured button's selection state.
        // onListItemClick, onNextSlotButtonClick and onNextButtonClick compare against these exact
        // values.
        buttonAvailableNextSlot.tag = "NotSelected"
        buttonAvailableNextSlot.setTextColor(ContextCompat.getColor(this, R.color.blue_text_color))
        buttonAvailableNextSlot.setBackgroundResource(R.drawable.rounded_blue_border)
        // In edit mode on the appointment's original date, the featured button shows the booked
        // slot as confirmed and the list holds every server slot. On any other date the normal
        // layout is used.
        if (isEdit && currentSelectedDate == selectedDate) {

            selectedTimeSlot = Slot(
                true, appointmentTimeSlot.end_time,
                appointmentTimeSlot.schedule,
                appointmentTimeSlot.start_time)

            buttonNext.visibility = View.INVISIBLE
            textViewSlotLabel.text = getString(R.string.confirmed_slot)
            textViewMoreSlot.text = getString(R.string.change_the_slot)
            // Shown as start and end times converted from UTC; both times must be non-null here.
            var slot = AppAndroidUtils.getTimeFromUTC(
                selectedTimeSlot.start_time!!) + "-" + AppAndroidUtils.getTimeFromUTC(
                selectedTimeSlot.end_time!!)
            buttonAvailableNextSlot.text = slot
            // The list is filled only when the server returned more than one slot. With exactly
            // one slot, the list views keep the visibility they already had.
            if (timeSlotsListFromServer.size > 1) {
                timeSlotsList.addAll(timeSlotsListFromServer)
                setViewVisibilityBasedOnData(View.VISIBLE)
                textViewErrorClinicStatus.visibility = View.GONE
            }
            appointmentTimeSlotListAdapter.notifyDataSetChanged()
            // Runs the featured button's click handler so that it appears selected from the start.
            buttonAvailableNextSlot.callOnClick()
        } else {
            buttonNext.visibility = View.VISIBLE
            textViewSlotLabel.text = getString(R.string.next_available_slot)
            textViewMoreSlot.text = getString(R.string.search_for_more_slots)
            // Normal layout: server slot 0 becomes the featured next available slot. This branch
            // is reached only when there is at least one slot, so index 0 exists.
            var slot = AppAndroidUtils.getTimeFromUTC(
                timeSlotsListFromServer[0].start_time!!) + "-" + AppAndroidUtils.getTimeFromUTC(
                timeSlotsListFromServer[0].end_time!!)
            buttonAvailableNextSlot.text = slot
            if (timeSlotsListFromServer.size > 1) {
                timeSlotsList.addAll(timeSlotsListFromServer)
                // The featured slot is removed from the list so it is not offered twice. For
                // example, slots A, B and C put A on the button and B and C in the list, so list
                // position 0 means server slot B.
                timeSlotsList.removeAt(0)
                setViewVisibilityBasedOnData(View.VISIBLE)
                textViewErrorClinicStatus.visibility = View.GONE
            }
            appointmentTimeSlotListAdapter.notifyDataSetChanged()
            textViewSlotLabel.text = getString(R.string.next_available_slot)
            textViewMoreSlot.text = getString(R.string.search_for_more_slots)
        }
    }

    /**
     * Shows or hides the whole slot section at once. The status message and the empty-state layout
     * are handled separately.
     */
    private fun setViewVisibilityBasedOnData(visibility: Int) {
        textViewSlotLabel.visibility = visibility
        buttonAvailableNextSlot.visibility = visibility
        textViewMoreSlot.visibility = visibility
        iconArrowUp.visibility = visibility
        recyclerViewTimeSlots.visibility = visibility
        iconArrowDown.visibility = visibility
        buttonNext.visibility = visibility
    }

    /**
     * Clinic-unavailable layout: the status message takes the place of the list and the Next
     * button. The slot label and featured button are not changed here.
     */
    private fun setViewsForClinicStatus() {
        textViewMoreSlot.visibility = View.GONE
        iconArrowUp.visibility = View.GONE
        recyclerViewTimeSlots.visibility = View.GONE
        iconArrowDown.visibility = View.GONE
        buttonNext.visibility = View.GONE
        textViewErrorClinicStatus.visibility = View.VISIBLE
    }

    /**
     * A list pick deselects the featured button, so only one slot is chosen at a time. It also
     * shows Next, which edit mode may have hidden.
     */
    override fun onListItemClick(item: Int) {
        buttonNext.visibility = View.VISIBLE
        if (buttonAvailableNextSlot.tag == "selected") {
            buttonAvailableNextSlot.tag = "NotSelected"
            buttonAvailableNextSlot.setTextColor(ContextCompat.getColor(this, R.color.blue_text_color))
            buttonAvailableNextSlot.setBackgroundResource(R.drawable.rounded_blue_border)
        }
    }

    /**
     * Public with a View parameter, the signature a layout click attribute requires. Choosing the
     * featured slot clears any list selection by resetting the adapter to -1 and redrawing.
     */
    fun onNextSlotButtonClick(view: View) {
        // Next stays hidden while the featured slot is the booked one, in edit mode on its
        // original date.
        if (isEdit && currentSelectedDate == selectedDate) {
            buttonNext.visibility = View.INVISIBLE
        }
        buttonAvailableNextSlot.tag = "selected"
        buttonAvailableNextSlot.setTextColor(ContextCompat.getColor(this, R.color.white))
        buttonAvailableNextSlot.setBackgroundResource(R.drawable.selected_time_slot)
        appointmentTimeSlotListAdapter.setLastSelectedPosition(-1)
        appointmentTimeSlotListAdapter.notifyDataSetChanged()
    }

    /**
     * Resolves the chosen slot and opens the next screen. It stops with a dialog when the server
     * gave no slots, or when neither the featured button nor a list row is selected.
     */
    fun onNextButtonClick(view: View) {
        if (timeSlotsListFromServer.isEmpty()) {
            showValidationDialog(getString(R.string.no_time_slots_available))
            return
        } else {
            if (buttonAvailableNextSlot.tag == "NotSelected") {
                if (appointmentTimeSlotListAdapter.getLastSelectedPosition() == -1) {
                    showValidationDialog(getString(R.string.error_select_timeslot))
                    return
                }
            }
        }
        // A selected featured button maps to server slot 0. Otherwise the adapter position indexes
        // timeSlotsList, which in the normal layout is shifted by one against the server list.
        selectedTimeSlot = if (buttonAvailableNextSlot.tag == "selected") {
            timeSlotsListFromServer[0]
        } else {
            timeSlotsList[appointmentTimeSlotListAdapter.getLastSelectedPosition()]
        }
        // Edits and bookings with a video fee go straight to the preview. Other new bookings first
        // go to the purpose-of-visit screen.
        if (isEdit) {
            openAppointmentPreviewActivity()
        } else if (videoFee.isNotEmpty()) {
            openAppointmentPreviewActivity()
        } else {
            openAppointmentPOVActivity()
        }
    }

    /**
     * Passes the header text as the appointment date, so the preview receives the date that was
     * shown. The final argument is an empty string on this path.
     */
    private fun openAppointmentPreviewActivity() {
        startActivity(
            AppointmentPreviewActivity.getIntent(
                this,
                doctor,
                childId,
                childName,
                textViewDate.text.toString(),
                selectedTimeSlot,
                selectedClinicId,
                selectedClinicName,
                isEdit,
                selectedAppointmentId,
                clinicLogoUrl,
                typeOfClinic,
                videoFee,
                clinicServiceId,
                bookingType,
                ""))
    }

    /**
     * Sends the same data as the preview launch, plus the clinic's custom purposes of visit, or an
     * empty list when the clinic response has none.
     */
    private fun openAppointmentPOVActivity() {
        val appointmentForSelectedDate = textViewDate.text.toString()
        startActivity(
            AppointmentPOVActivity.getIntent(
                this,
                doctor,
                childId,
                childName,
                appointmentForSelectedDate,
                selectedTimeSlot,
                selectedClinicId,
                selectedClinicName,
                isEdit,
                selectedAppointmentId,
                clinicLogoUrl,
                typeOfClinic,
                videoFee,
                clinicServiceId,
                bookingType,
                clinicResponse.custom_purpose_of_visits ?: ArrayList()))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The back animation starts after the inherited back handling has run.
        startBackAnimation(this)
    }
}
