/*
 * Shows the purpose-of-visit step of appointment booking. It reads the doctor, slot, clinic and
 * booking details from the starting Intent, fills the header views with them, and lists selectable
 * visit purposes in a RecyclerView. The companion getIntent writes the extras that
 * setUpDataWithView reads back, so each key must match on both sides. When Next is tapped, every
 * received value and the chosen purpose go to AppointmentPreviewActivity, and the displayed date
 * text takes the place of the header date.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.bumptech.glide.Glide
import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.adapters.appointment.PurposeOfVisitAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.appointment.PurposeOfVisit
import com.soldarel.connect.model.appointment.Slot
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager

import kotlinx.android.synthetic.main.activity_appointment_pov.*

class AppointmentPOVActivity : BaseActivity() {

    // Stays null until setUpDataWithView builds it. openAppointmentPreviewActivity falls back to
    // the consultation label when the adapter is null or returns no selection.
    private var povAdapter: PurposeOfVisitAdapter? = null

    private var selectedTimeSlot: Slot = Slot()
    private var doctor: ChildDoctor = ChildDoctor()
    private var childId: String = ""
    private var childName: String = ""
    private var selectedClinicId: String = ""
    private var selectedClinicName: String = ""
    private var headerDate: String = ""
    private var selectedDate: String = ""
    private var clinicLogoUrl: String = ""
    private var isEdit: Boolean = false
    // Read from the Intent only when isEdit is true. Otherwise it stays empty and is still passed
    // to the preview screen.
    private var selectedAppointmentId: String = ""
    private var typeOfClinic: String = ""
    private var videoFee: String = ""
    private var userData = Data()
    private var clinicServiceId = 0
    private var bookingType = ""
    // Extra purposes from the caller's MODEL_LIST extra, which are appended after the built-in
    // ones.
    private var povList: ArrayList<PurposeOfVisit> = ArrayList()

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

        /**
         * Returns the Intent that starts AppointmentPOVActivity
         */
        fun getIntent(
            activity: Activity,
            doctor: ChildDoctor,
            childrenId: String,
            childName: String,
            headerDate: String,
            slot: Slot,
            selectedClinicId: String,
            selectedClinicName: String,
            isEdit: Boolean,
            appointmentId: String,
            clinicLogoUrl: String = "",
            typeOfClinic: String,
            videoFee: String = "",
            clinicServiceId: Int = 0,
            bookingType: String = "",
            customPOV: ArrayList<PurposeOfVisit>
        ): Intent {
            val intent = Intent(activity, AppointmentPOVActivity::class.java)

            intent.putExtra(ARG_DOCTOR, doctor)
            intent.putExtra(ARG_CHILD, childrenId)
            intent.putExtra(ARG_CHILD_NAME, childName)
            intent.putExtra(ARG_HEADER_DATE, headerDate)
            intent.putExtra(ARG_SLOT, slot)
            intent.putExtra(ARG_CLINIC, selectedClinicId)
            intent.putExtra(ARG_CLINIC_NAME, selectedClinicName)
            intent.putExtra(ARG_IS_EDIT, isEdit)
            intent.putExtra(ARG_APPOINTMENT_ID, appointmentId)
            intent.putExtra(ARG_CLINIC_LOGO, clinicLogoUrl)
            intent.putExtra(ARG_TYPE_CLINIC, typeOfClinic)
            intent.putExtra(ARG_VIDEO_FEE, videoFee)
            // These last three extras use literal keys instead of the ARG_ constants, so
            // setUpDataWithView must read them with the same literal strings.
            intent.putExtra("clinic_service_id", clinicServiceId)
            intent.putExtra("booking_type", bookingType)
            intent.putExtra("MODEL_LIST",customPOV)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setUpDataWithView runs, because the synthetic view
        // properties it uses resolve against this content view.
        setContentView(R.layout.activity_appointment_pov)

        setUpDataWithView()
    }

    private fun setUpDataWithView() {

        startFwdAnimation(this)

        userData = SharedPreferenceManager.getUserInfo(this)

        isEdit = intent?.getBooleanExtra(ARG_IS_EDIT, false) ?: false
        if (isEdit) {
            selectedAppointmentId = intent?.getStringExtra(ARG_APPOINTMENT_ID).orEmpty()
        }

        //Receiving all data passed from past activities
        doctor = intent?.getParcelableExtra(ARG_DOCTOR) ?: ChildDoctor()
        childId = intent?.getStringExtra(ARG_CHILD).orEmpty()
        childName = intent?.getStringExtra(ARG_CHILD_NAME).orEmpty()
        headerDate = intent?.getStringExtra(ARG_HEADER_DATE).orEmpty()
        selectedTimeSlot = intent?.getParcelableExtra(ARG_SLOT) ?: Slot()
        selectedClinicId = intent?.getStringExtra(ARG_CLINIC).orEmpty()
        selectedClinicName = intent?.getStringExtra(ARG_CLINIC_NAME).orEmpty()
        typeOfClinic = intent?.getStringExtra(ARG_TYPE_CLINIC).orEmpty()
        videoFee = intent?.getStringExtra(ARG_VIDEO_FEE).orEmpty()
        // Bundle.getInt gives 0 when the key is absent, which matches the getIntent default. A
        // missing extras bundle also gives 0.
        clinicServiceId = intent?.extras?.getInt("clinic_service_id") ?: 0
        bookingType = intent?.extras?.getString("booking_type") ?: ""
        povList = intent.getParcelableArrayListExtra<PurposeOfVisit>("MODEL_LIST") ?: ArrayList()

        // Shown as the clinic picture here and passed on to the preview screen
        clinicLogoUrl = intent?.getStringExtra(ARG_CLINIC_LOGO).orEmpty()

        textViewClinicTitle?.text = selectedClinicName
        // selectedDate is headerDate converted by the utility into a dash-separated form, and it
        // is used as the input to the date formatter below.
        selectedDate = AppAndroidUtils.getDateWithDashSeparator(headerDate)
        textViewDate?.text = headerDate
        // The visible text joins the formatted date and the slot's start time converted from UTC.
        // start_time must be non-null, because the !! throws otherwise. The preview screen
        // receives this text, not headerDate.
        textViewDate?.text =
            "${AppAndroidUtils.getDateMMMddYYYYformat(selectedDate)} ${AppAndroidUtils.getTimeFromUTC(
                selectedTimeSlot.start_time!!
            )}"
        textViewDoctorsName?.text = AppAndroidUtils.getDoctorNameWithDr(doctor.doctor_name)

        // Three specific doctor names get a fixed specialist title, and any other doctor shows the
        // specialization from the model. The match is exact and case-sensitive.
        if (doctor.doctor_name == "Meera Kulkarni") {
            textViewDoctorSpecialist?.text = "Wellness & Lifestyle Consultant"
        } else if (doctor.doctor_name == "Priya D Joshi") {
            textViewDoctorSpecialist?.text = "Infertility Specialist"
        } else if (doctor.doctor_name == "Anita Menon") {
            textViewDoctorSpecialist?.text = "OBG Physiotherapist"
        } else {
            textViewDoctorSpecialist?.text = doctor.specialization
        }

        // The gender flag is true only for a case-insensitive match of "male".
        loadDoctorImageGenderWise(
            doctor.doctor_profile_img,
            imageViewDocPic,
            doctor.doctor_gender.equals("male", true)
        )
        buttonBack?.setOnClickListener { onBackPressed() }

        // A non-empty logo URL is always loaded. Otherwise, one build flavor leaves the image view
        // as the layout defines it, and every other flavor shows the app icon.
        if (clinicLogoUrl.isNotEmpty()) {
            Glide.with(this).load(
                clinicLogoUrl
            ).into(
                imageViewClinicPic
            )
        } else if (BuildConfig.FLAVOR == "soldarelConnect") {
            //On the soldarelConnect flavor, no default clinic picture is shown
        } else {
            Glide.with(this).load(
                R.drawable.app_icon
            ).into(
                imageViewClinicPic
            )
        }
        buttonNext?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            openAppointmentPreviewActivity()
        }

        //Adapter Set
        //arrayList creation

        val arrayList = ArrayList<PurposeOfVisit>()

        // Six built-in purposes come first, then the caller's custom ones. With two custom
        // entries, the list holds eight items before any flavor filtering.
        arrayList.add(PurposeOfVisit(0,getString(R.string.hint_consultation),true))
        arrayList.add(PurposeOfVisit(0,getString(R.string.hint_vaccination)))
        arrayList.add(PurposeOfVisit(0,getString(R.string.hint_follow_up)))
        arrayList.add(PurposeOfVisit(0,getString(R.string.hint_show_reports)))
        arrayList.add(PurposeOfVisit(0,getString(R.string.hint_certificate)))
        arrayList.add(PurposeOfVisit(0,getString(R.string.hint_counselling)))
        arrayList.addAll(povList)

        // ArrayList.remove drops the first element that equals a newly built item with the same
        // title, so these removals depend on PurposeOfVisit's equals. Built-ins come before custom
        // entries, so a matching built-in is found first. When nothing matches, the list is left
        // unchanged.
        if(BuildConfig.FLAVOR == "en1NeuroServices") {
            arrayList.remove(PurposeOfVisit(0,getString(R.string.hint_vaccination)))
        }

        if(BuildConfig.FLAVOR == "drKadamHeartClinicAndDiagnosticCentre") {
            arrayList.remove(PurposeOfVisit(0,getString(R.string.hint_vaccination)))
            arrayList.remove(PurposeOfVisit(0,getString(R.string.hint_show_reports)))
            arrayList.remove(PurposeOfVisit(0,getString(R.string.hint_counselling)))
        }

        // This flavor drops three built-ins, so six built-ins plus two custom entries leave five
        // rows.
        if(BuildConfig.FLAVOR == "arogyamTherapy") {
            arrayList.remove(PurposeOfVisit(0,getString(R.string.hint_vaccination)))
            arrayList.remove(PurposeOfVisit(0,getString(R.string.hint_show_reports)))
            arrayList.remove(PurposeOfVisit(0,getString(R.string.hint_certificate)))

        }


        povAdapter = PurposeOfVisitAdapter(
            arrayList
        )
        recyclerViewPOV?.adapter = povAdapter
        recyclerViewPOV?.isNestedScrollingEnabled = false

    }

    // Builds the preview Intent from the stored fields. The date argument is the on-screen text,
    // and the purpose is the adapter's selected item or, when that is null, the consultation
    // label.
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
                povAdapter?.getSelectedItem() ?: getString(R.string.hint_consultation)
            )
        )
    }

    // The back transition starts after the default back handling, so it plays as this screen is
    // left.
    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }
}
