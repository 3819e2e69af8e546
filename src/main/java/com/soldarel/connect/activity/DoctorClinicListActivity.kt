/*
 * Shows a doctor's card and that doctor's clinics for the selected child, using data passed in
 * through the launching intent. getIntent packs the doctor, the child and the clinic list into
 * extras. onCreate reads them back in setUpDataWithView, records the selected child, requests
 * runtime permissions on newer platforms, then fills the card and the list. Tapping a clinic row
 * sends the same doctor, child and whole list, plus the tapped position, to the next screen.
 * Tapping the doctor card opens the profile screen.
 */
package com.soldarel.connect.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.adapters.DoctorClinicListAdapter
import com.soldarel.connect.adapters.OnItemClickListener
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.appointment.GetClinicListResponse
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager
import kotlinx.android.synthetic.main.activity_clinic_list.*

class DoctorClinicListActivity : BaseActivity(), OnItemClickListener {

    // Starts as an empty instance, and setUpDataWithView falls back to a new empty one when the
    // extra is missing, so the card's field reads have a receiver.
    private var doctor = ChildDoctor()
    private var children = Children()
    // Becomes null when the intent has no list extra. updateClinicList then shows an empty list,
    // but onListItemClick forwards the null unchanged.
    private var clinicList: ArrayList<GetClinicListResponse>? = arrayListOf()

    // setContentView must run first, because setUpDataWithView and setUpViewListener write to the
    // inflated views.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clinic_list)
        setUpDataWithView()
        setUpViewListener()
    }

    // All five permissions go out in one request with request code 1.
    private fun checkUserPermission() {
        try {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), 1)

        } catch (e: Exception) {
            e.toString()
        }
    }

    fun setUpDataWithView() {
        startFwdAnimation(this)
        this.doctor = intent?.getParcelableExtra(ARG_DOCTOR) ?: ChildDoctor()
        this.children = intent?.getParcelableExtra(ARG_CHILD) ?: Children()
        // This key has no constant, so it must match the literal used in getIntent exactly.
        this.clinicList = intent?.getParcelableArrayListExtra("MODEL_LIST")

        //Update on firebase
        val childrenList = ArrayList<Children>()
        children.let { childrenList.add(it) }
        if (childrenList.isNotEmpty()) {
            updateChildOnFirebase(childrenList)
        }

        // A null name or id is stored as an empty string, so the saved selection is always
        // overwritten, even with blanks.
        SharedPreferenceManager.setSelectedChildName(children.name ?: "", children.id ?: "")

        // Runtime permission requests start at API 23, so older devices skip the request.
        if (Build.VERSION.SDK_INT >= 23) {
            checkUserPermission()
        }

        updateDoctorCard()
        updateClinicList()
    }

    private fun updateDoctorCard() {
        textViewDoctorName.text = AppAndroidUtils.getDoctorNameWithDr(doctor.doctor_name)

        // Only this one build flavor enlarges the name, to 17sp.
        if (BuildConfig.FLAVOR == "drReddysClinic") {
            textViewDoctorName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        }

            // Some doctors get fixed titles and degrees instead of their profile data
            if (doctor.doctor_name.equals("Asha Verma")) {
                textViewDocType?.text = "Wellness & Lifestyle Consultant"
                textViewDocDegree?.text = "B.D.S, B.C.S.T, Msc(Yoga), O.F.I Member"
            } else if (doctor.doctor_name.equals("Ravi Kulkarni")) {
                textViewDocType.text = "Paediatrician"
                textViewDocDegree.text = "MBBS, DCH, FIAMS"
            }else if(doctor.doctor_name.equals("Meera R Kulkarni")){
                textViewDocType?.text = "Infertility Specialist"
                textViewDocDegree?.text = "MBBS, DGO, FAGE"
            }
            else if(doctor.doctor_name.equals("Priya Menon")){
                    textViewDocType?.text = "OBG Physiotherapist"
                    textViewDocDegree?.text = "BPT, MPT (OBG), MIAP"
            }
            else {
                // This is the normal path. The education list is joined into a single comma
                // separated line.
                textViewDocType.text = doctor.specialization
                textViewDocDegree.text = AppAndroidUtils.convertStringArrayListToCommaSeparatedString(doctor.education_ary)
            }

        //----Set doctor pic----------

        loadDoctorImageGenderWise(doctor.doctor_profile_img, imageViewDocPic, doctor.doctor_gender.equals("male", true))
        imageViewDocPic.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
    }


    private fun updateClinicList() {
        // Shadows the field so the adapter always gets a non-null list.
        val clinicList = clinicList ?: arrayListOf()
        val doctorClinicListAdapter = DoctorClinicListAdapter(clinicList, this)
        recyclerViewClinicList?.adapter = doctorClinicListAdapter
    }

    override fun onListItemClick(item: GetClinicListResponse, position: Int) {
        // The position indexes into clinicList, the same list the adapter shows, so the next
        // screen can pick out the tapped clinic.
        startActivity(DoctorWithClinicListActivity.getIntent(this, doctor, children, position, clinicList))
    }

    private fun setUpViewListener() {
        buttonBack?.setOnClickListener {
            onBackPressed()
        }

        doctorLayout?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            // The profile opens with an empty Children, not the child selected on this screen.
            startActivity(DoctorProfileActivity.getIntent(this, doctor, Children()))
        }

    }


    companion object {
        const val ARG_DOCTOR = "ARG_DOCTOR"
        const val ARG_CHILD = "ARG_CHILD"

        fun getIntent(context: Activity, doctor: ChildDoctor?, children: Children?,  clinicList: ArrayList<GetClinicListResponse>?): Intent {
            val intent = Intent(context, DoctorClinicListActivity::class.java)
            intent.putExtra(ARG_DOCTOR, doctor)
            intent.putExtra(ARG_CHILD, children)
            intent.putExtra("MODEL_LIST", clinicList)
            // If this activity is already in the task, the activities above it are finished
            // instead of another copy being stacked.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }

}
