/*
 * Shows a doctor's header card above a list of children, so the user can pick which child an
 * appointment is for. getIntent packs the doctor, the children and optional service booking
 * details into extras. onCreate reads them back in setUpDataWithView, fills the header and binds
 * the list adapter with this activity as its click listener. A tapped row's position picks a
 * child, and the service flag read from the intent decides whether the clinic details screen opens
 * directly or getDoctorClinicList is called. Tapping the doctor card opens the doctor profile with
 * an empty child.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.adapters.DoctorWithChildListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.util.AppAndroidUtils
import kotlinx.android.synthetic.main.activity_doctor_with_child_list.*

class DoctorWithChildListActivity : BaseActivity(), OnListItemClickListener<Any?> {
    private var doctor: ChildDoctor = ChildDoctor()
    private var childrenList: ArrayList<Children>? = arrayListOf()
    private var bookingType: String = ""
    private var serviceFee: String = ""
    private var clinicServiceId: Int = 0

    // Set only from the "is_from_service" extra. While it is false, bookingType, serviceFee and
    // clinicServiceId keep their empty or zero defaults.
    private var isFromServices = false

    companion object {
        const val ARG_CHILDREN = "ARG_CHILDREN"
        const val ARG_DOCTOR = "ARG_DOCTOR"

        /**
         * The extra keys written here must match the ones read in setUpDataWithView. The service
         * arguments have empty or zero defaults so callers outside the service flow can leave them
         * out.
         */
        fun getIntent(
            activity: Activity,
            childDoctor: ChildDoctor,
            childrenList: ArrayList<Children>,
            bookingType: String = "",
            serviceFee: String = "",
            clinicServiceId: Int = 0,
            isFromServices: Boolean = false
        ): Intent {
            return Intent(activity, DoctorWithChildListActivity::class.java).apply {
                putExtra(ARG_DOCTOR, childDoctor)
                putParcelableArrayListExtra(ARG_CHILDREN, childrenList)
                putExtra("booking_type", bookingType)
                putExtra("service_fee", serviceFee)
                putExtra("clinic_service_id", clinicServiceId)
                putExtra("is_from_service", isFromServices)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctor_with_child_list)
        setUpDataWithView()
    }

    private fun setUpDataWithView() {

        startFwdAnimation(this)

        // The doctor extra is required: if it is absent, the activity throws here during onCreate
        // instead of showing an empty card.
        doctor =
            (intent?.getParcelableExtra<ChildDoctor>(ARG_DOCTOR)
                ?: throw TypeCastException("null cannot be cast to non-null type com.soldarel.connect.model.dashboard.ChildDoctor"))

        childrenList = intent?.getParcelableArrayListExtra(ARG_CHILDREN)

        isFromServices = intent?.extras?.getBoolean("is_from_service") ?: false
        // The three service values are read only when the flag is set, so service extras sent
        // without the flag are ignored.
        if (isFromServices) {
            bookingType = intent?.extras?.getString("booking_type") ?: ""
            serviceFee = intent?.extras?.getString("service_fee") ?: ""
            clinicServiceId = intent?.extras?.getInt("clinic_service_id") ?: 0
        }

        // Set title
        findViewById<TextView>(R.id.textViewLabel)?.text = "Book an appointment with"

        loadDoctorImageGenderWise(
            doctor.doctor_profile_img, imageViewDocPic, doctor.doctor_gender.equals("male", true)
        )

        textViewDoctorName.text = AppAndroidUtils.getDoctorNameWithDr(doctor.doctor_name)

        // Only this build flavor gets a fixed 17sp name size; other flavors keep the layout's
        // size.
        if (BuildConfig.FLAVOR == "exampleClinic") {
            textViewDoctorName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17F)
        }

        // A few doctor names get fixed specialty and degree text. Every other doctor shows
        // specialization, and education_ary joined into one comma-separated string.
        if (doctor.doctor_name == "Jane Roe") {
            findViewById<TextView>(R.id.textViewDocType)?.text =
                "Wellness & Lifestyle Consultant"
            findViewById<TextView>(R.id.textViewDocDegree)?.text =
                "B.D.S, B.C.S.T, Msc(Yoga), O.F.I Member"
        } else if (doctor.doctor_name == "John Doe") {
            textViewDocType.text = "Paediatrician"
            textViewDocDegree.text = "MBBS, DCH, FIAMS"
        } else if (doctor.doctor_name == "Mary K Doe") {
            findViewById<TextView>(R.id.textViewDocType)?.text = "Infertility Specialist"
            findViewById<TextView>(R.id.textViewDocDegree)?.text =
                "MBBS, DGO, FAGE"
        } else if (doctor.doctor_name == "Ann Smith") {
            findViewById<TextView>(R.id.textViewDocType)?.text = "OBG Physiotherapist"
            findViewById<TextView>(R.id.textViewDocDegree)?.text =
                "BPT, MPT (OBG), MIAP"
        } else {
            findViewById<TextView>(R.id.textViewDocType)?.text = doctor.specialization
            findViewById<TextView>(R.id.textViewDocDegree)?.text = AppAndroidUtils.convertStringArrayListToCommaSeparatedString(doctor.education_ary)
        }

        imageViewDocPic.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))

        // Set Adapter
        recyclerViewChildrenList.layoutManager = LinearLayoutManager(this@DoctorWithChildListActivity)
        // Passing this activity as the listener routes row clicks to onListItemClick below.
        val adapter: DoctorWithChildListAdapter =
            DoctorWithChildListAdapter(
                childrenList!!,
                this@DoctorWithChildListActivity
            )
        recyclerViewChildrenList.adapter = adapter

        findViewById<View>(R.id.doctorLayout)?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this@DoctorWithChildListActivity)
            startActivity(
                DoctorProfileActivity.getIntent(
                    this@DoctorWithChildListActivity,
                    doctor,
                    Children()
                )
            )
        }
    }

    override fun onListItemClick(item: Any?) {
       // The adapter's item is treated as an Int row position and handed to the Int overload.
       onListItemClick(item as Int)
    }

    // item indexes childrenList, and a null list falls back to an empty Children. For example,
    // tapping the second row passes 1 and picks childrenList[1].
    fun onListItemClick(item: Int) {
        if (isFromServices) {
            startActivity(
                DoctorClinicDetailsListActivity.getIntent(
                    this,
                    doctor,
                    childrenList?.get(item) ?: Children(),
                    bookingType,
                    serviceFee,
                    clinicServiceId
                )
            )
        } else {
            getDoctorClinicList(doctor, childrenList?.get(item) ?: Children())
        }

        // Sets the slide-up transition for the navigation started just above, in either branch.
        overridePendingTransition(R.anim.slide_up_info, R.anim.slide_up)
    }

    // Takes a View so it can serve as a click handler, and behaves like the system back action.
    fun onCancelButtonClick(view: View) {
        onBackPressed()
    }
}
