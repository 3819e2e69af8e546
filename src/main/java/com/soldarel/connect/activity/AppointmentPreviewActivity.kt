/*
 * Collects what the booking flow chose through getIntent's fifteen extras, shows it for review
 * and, on Confirm, builds one BookAppointmentRequest from the same extras. The doctor and slot are
 * read once in onCreate into fields; the other extras are read from the intent wherever they are
 * needed. The edit flag alone decides whether the call is a new booking or a reschedule. Either
 * call goes through sendThenOpenDashboard, and a request still pending is disposed in onStop.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.appointment.BookAppointmentRequest
import com.soldarel.connect.model.appointment.Slot
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_appointment_preview.*

/**
 * Last step of booking: shows the chosen doctor, patient, clinic, date, slot, purpose and fee, and on Confirm books
 * the appointment (or, when editing, moves the existing one to this slot). Success returns to the dashboard.
 */
class AppointmentPreviewActivity : BaseActivity() {

    // Replaced in onCreate; when the extra is missing the empty object stays, and both the display
    // and the request use its default fields.
    private var doctor = ChildDoctor()
    private var slot = Slot()
    // Held so that onStop can cancel a booking still in flight.
    private var disposableBook: Disposable? = null

    companion object {
        private const val ARG_DOCTOR = "ARG_DOCTOR"
        private const val ARG_CHILD = "ARG_CHILD"
        private const val ARG_CHILD_NAME = "ARG_CHILD_NAME"
        private const val ARG_HEADER_DATE = "ARG_HEADER_DATE"
        private const val ARG_SLOT = "ARG_SLOT"
        private const val ARG_CLINIC = "ARG_CLINIC"
        private const val ARG_CLINIC_NAME = "ARG_CLINIC_NAME"
        private const val ARG_IS_EDIT = "ARG_IS_EDIT"
        private const val ARG_APPOINTMENT_ID = "ARG_APPOINTMENT_ID"
        private const val ARG_CLINIC_LOGO = "ARG_CLINIC_LOGO"
        private const val ARG_TYPE_CLINIC = "ARG_TYPE_CLINIC"
        private const val ARG_VIDEO_FEE = "ARG_VIDEO_FEE"
        private const val ARG_SERVICE_ID = "clinic_service_id"
        private const val ARG_BOOKING_TYPE = "booking_type"
        private const val ARG_PURPOSE = "ARG_PURPOSE"

        /**
         * The doctor and slot go in as Parcelables and come back out with getParcelableExtra; the
         * rest are strings, plus one Boolean and one Int.
         */
        fun getIntent(
            activity: Activity, doctor: ChildDoctor, childId: String, childName: String, headerDate: String,
            slot: Slot, clinicId: String, clinicName: String, isEdit: Boolean, appointmentId: String,
            clinicLogoUrl: String, typeOfClinic: String, videoFee: String, clinicServiceId: Int,
            bookingType: String, purposeOfVisit: String
        ): Intent {
            return Intent(activity, AppointmentPreviewActivity::class.java).apply {
                putExtra(ARG_DOCTOR, doctor)
                putExtra(ARG_CHILD, childId)
                putExtra(ARG_CHILD_NAME, childName)
                putExtra(ARG_HEADER_DATE, headerDate)
                putExtra(ARG_SLOT, slot)
                putExtra(ARG_CLINIC, clinicId)
                putExtra(ARG_CLINIC_NAME, clinicName)
                putExtra(ARG_IS_EDIT, isEdit)
                putExtra(ARG_APPOINTMENT_ID, appointmentId)
                putExtra(ARG_CLINIC_LOGO, clinicLogoUrl)
                putExtra(ARG_TYPE_CLINIC, typeOfClinic)
                putExtra(ARG_VIDEO_FEE, videoFee)
                putExtra(ARG_SERVICE_ID, clinicServiceId)
                putExtra(ARG_BOOKING_TYPE, bookingType)
                putExtra(ARG_PURPOSE, purposeOfVisit)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment_preview)
        setUpActivityToolBar("Confirm Appointment")
        doctor = intent.getParcelableExtra(ARG_DOCTOR) ?: ChildDoctor()
        slot = intent.getParcelableExtra(ARG_SLOT) ?: Slot()

        // The last argument is true for "male" in any casing, e.g. "Male" or "MALE".
        loadDoctorImageGenderWise(doctor.doctor_profile_img, imageViewDocPic, doctor.doctor_gender.equals("male", true))
        textViewDoctorName.text = AppAndroidUtils.getDoctorNameWithDr(doctor.doctor_name)
        textViewDocType.text = doctor.specialization
        textViewPatientName.text = intent.getStringExtra(ARG_CHILD_NAME)
        textViewClinicName.text = intent.getStringExtra(ARG_CLINIC_NAME)
        // The date arrives as "MMM dd yyyy", from the purpose screen followed by the slot time.
        textViewDate.text = (intent.getStringExtra(ARG_HEADER_DATE) ?: "").split(" ").take(3).joinToString(" ")
        // Both ends of the slot go through getTimeFromUTC; a missing time is passed as an empty
        // string.
        textViewTime.text = "${AppAndroidUtils.getTimeFromUTC(slot.start_time ?: "")} - ${AppAndroidUtils.getTimeFromUTC(slot.end_time ?: "")}"
        val purpose = intent.getStringExtra(ARG_PURPOSE) ?: ""
        // The purpose and fee rows disappear when their extra is missing or empty, so a booking
        // without a fee shows no blank fee line.
        layoutPurpose.visibility = if (purpose.isEmpty()) View.GONE else View.VISIBLE
        textViewPurpose.text = purpose
        val fee = intent.getStringExtra(ARG_VIDEO_FEE) ?: ""
        layoutFee.visibility = if (fee.isEmpty()) View.GONE else View.VISIBLE
        textViewFee.text = fee
        buttonConfirm.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            // Without a network nothing is sent, and the no-internet dialog shows instead.
            if (AppAndroidUtils.isNetWorkAvailableNoMsg()) bookAppointment() else showNoInternetDialog()
        }
    }

    private fun bookAppointment() {
        // Every field comes from the intent or the slot; nothing entered on this screen goes into
        // the request.
        val request = BookAppointmentRequest()
        request.doctor_id = doctor.doctor_id
        request.child_id = intent.getStringExtra(ARG_CHILD)
        request.clinic_id = intent.getStringExtra(ARG_CLINIC)
        request.start_time = slot.start_time
        request.end_time = slot.end_time
        request.schedule = slot.schedule
        request.consultation_type = intent.getStringExtra(ARG_TYPE_CLINIC)
        request.purpose_of_visit = intent.getStringExtra(ARG_PURPOSE)
        // A missing service id is sent as 0.
        request.clinic_service_id = intent.getIntExtra(ARG_SERVICE_ID, 0)
        request.booking_type = intent.getStringExtra(ARG_BOOKING_TYPE)
        // The fee string is sent exactly as it was displayed.
        request.consultation_fee = intent.getStringExtra(ARG_VIDEO_FEE)

        val userId = SharedPreferenceManager.getUserId(this)
        val api = RetrofitApiClient.createService(ApiInterface::class.java)
        // With the edit flag set, the appointment id picks the appointment to move; a missing id
        // is sent as an empty string.
        val call = if (intent.getBooleanExtra(ARG_IS_EDIT, false)) {
            api.callRescheduleAppointment(userId, intent.getStringExtra(ARG_APPOINTMENT_ID) ?: "", request)
        } else {
            api.callBookAppointment(userId, request)
        }
        // Passes longToast = true, unlike the doctor assignment, which leaves
        // sendThenOpenDashboard's default.
        disposableBook = sendThenOpenDashboard(call, longToast = true)
    }

    override fun onStop() {
        super.onStop()
        disposableBook?.dispose()
    }
}
