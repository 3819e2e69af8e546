/*
 * Shows one doctor's clinics for a chosen child as swipeable pages, one fragment per clinic, under
 * a header date that decides which clinics are loaded. The doctor, child, start page and an
 * initial clinic list arrive as intent extras built by getIntent. setUpDataWithView reads them and
 * renders the passed list without any network call. Picking a different date calls the clinic-list
 * API, and a successful response replaces clinicList and rebuilds the pager. When setData delivers
 * another doctor, the screen finishes and restarts itself through getIntent with the same child,
 * position and current clinicList.
 */
package com.soldarel.connect.activity

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.soldarel.connect.R
import com.soldarel.connect.adapters.DoctorPagerAdapter
import com.soldarel.connect.animation.ZoomOutPageTransformer
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.fragments.DoctorWithClinicsFragment
import com.soldarel.connect.interfaces.SimpleCallbackListener
import com.soldarel.connect.model.appointment.GetClinicListResponse
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.NetworkUtilities
import com.soldarel.connect.util.SharedPreferenceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_doctor_with_clinic_list.*
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/**
 * setData from SimpleCallbackListener is the path by which a different doctor restarts this
 * screen.
 */
class DoctorWithClinicListActivity : BaseActivity(), SimpleCallbackListener<ChildDoctor> {

    /**
     * Index of the page shown after each pager build, so a reload after a date change returns to
     * this page rather than the one the user swiped to.
     */
    private var position: Int = 0
    /**
     * Only the latest request is kept, because each call overwrites it, and onDestroy disposes
     * that one.
     */
    private var disposableGetClinicList: Disposable? = null
    private var doctor: ChildDoctor = ChildDoctor()
    private var children: Children = Children()
    /**
     * Holds the string built by getDateWithDashSeparator from day, month and year, and is
     * converted to UTC only when sent to the API.
     */
    private var selectedDate: String = ""
    /**
     * Replaced in setUpDataWithView by the "MODEL_LIST" extra, which may be null, and passed on
     * unchanged when the screen restarts for a new doctor.
     */
    private var clinicList: ArrayList<GetClinicListResponse>? = ArrayList()


    /*
    Class specific function start
     */

    private fun checkUserPermission() {
        try {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ), 1
            )
        } catch (e: Exception) {
            e.toString()
        }
    }
    /*
    Override function start
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctor_with_clinic_list)
        setUpDataWithView()
    }

    /*
    Other function start
     */
    fun setUpDataWithView() {
        // The extras are read before anything else because setDoctorCardData and the pager build
        // depend on doctor, children and position.
        startFwdAnimation(this)
        doctor = intent?.getParcelableExtra(ARG_DOCTOR) ?: ChildDoctor()
        children = intent?.getParcelableExtra(ARG_CHILD) ?: Children()
        // A missing extra falls back to 0, the first page.
        position = intent?.getIntExtra("position", 0) ?: 0
        clinicList = intent.getParcelableArrayListExtra<GetClinicListResponse>("MODEL_LIST")
        // The child is wrapped in a one-item list because updateChildOnFirebase takes a list.
        val tempChildList = ArrayList<Children>()
        tempChildList.add(children)
        if (tempChildList.isNotEmpty()) {
            updateChildOnFirebase(tempChildList)
        }
        // Null name or id is stored as an empty string.
        SharedPreferenceManager.setSelectedChildName(children.name ?: "", children.id ?: "")

        setDoctorCardData(doctor)
        // These values are captured once, so the date picker always opens on today, not on the
        // last date chosen.
        val cal = Calendar.getInstance()
        var currentYear = cal[Calendar.YEAR]
        var month = cal[Calendar.MONTH]
        var day = cal[Calendar.DAY_OF_MONTH]

        // Calendar.MONTH is zero-based, hence the +1; on 5 March the call gets (5, 3, year).
        selectedDate = AppAndroidUtils.getDateWithDashSeparator(
            cal[Calendar.DAY_OF_MONTH],
            cal[Calendar.MONTH] + 1,
            cal[Calendar.YEAR]
        )

        val headerDate = AppAndroidUtils.getDateMMMddYYYYformat(selectedDate)
        textViewDate?.text = headerDate

        textViewDate?.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this@DoctorWithClinicListActivity,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    setHeaderDateAndCallApi(dayOfMonth, monthOfYear + 1, year)
                },
                currentYear,
                month,
                day
            )

            val datePicker = datePickerDialog.datePicker
            // Setting the minimum to the current moment blocks past days.
            datePicker.minDate = Calendar.getInstance().timeInMillis
            datePickerDialog.show()
        }

        buttonBack?.setOnClickListener {
            onBackPressed()
        }

        doctorLayout?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            val intent =
                DoctorProfileActivity.getIntent(this, doctor, children)
            startActivity(intent)
        }

        // Dangerous permissions are granted at runtime only from API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            checkUserPermission()
        }

        // The first render uses the intent's list; no request is made until the user picks a
        // different date.
        setClinicResponseToView(clinicList)
    }

    private fun setDoctorCardData(doctor: ChildDoctor) {
        // The gender match ignores case, and a null or any other value passes false.
        loadDoctorImageGenderWise(
            doctor.doctor_profile_img,
            imageViewDocPic,
            doctor.doctor_gender.equals("male", ignoreCase = true)
        )
        textViewDoctorName?.text = AppAndroidUtils.getDoctorNameWithDr(doctor.doctor_name)
        // Larger doctor name text only for one clinic build
        if ("clinicBrandA" == "clinicBrandB") {
            textViewDoctorName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        }

        // A few specific doctor names get fixed type and degree text; every other doctor shows
        // specialization and the education list joined with commas.
        if (doctor.doctor_name == "Anita Rao"){
            textViewDocType?.text = "Wellness & Lifestyle Consultant"
            textViewDocDegree?.text = "B.D.S, B.C.S.T, Msc(Yoga), O.F.I Member"
        }else if (doctor.doctor_name == "Rohan Desai"){
            textViewDocType.text = "Paediatrician"
            textViewDocDegree.text = "MBBS, DCH, FIAMS"
        }else if (doctor.doctor_name == "Meera K Desai"){
            textViewDocType?.text = "Infertility Specialist"
            textViewDocDegree?.text = "MBBS, DGO, FAGE"
        }
        else if (doctor.doctor_name == "Priya Kapoor"){
            textViewDocType?.text = "OBG Physiotherapist"
            textViewDocDegree?.text = "BPT, MPT (OBG), MIAP"
        }else{
            textViewDocType?.text = doctor.specialization
            textViewDocDegree?.text = AppAndroidUtils.convertStringArrayListToCommaSeparatedString(doctor.education_ary)
        }
        imageViewDocPic?.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
    }

    /**
     * Expects a one-based month, as passed from the picker listener.
     */
    internal fun setHeaderDateAndCallApi(dayOfMonth: Int, monthOfYear: Int, year: Int) {
        selectedDate = AppAndroidUtils.getDateWithDashSeparator(dayOfMonth, monthOfYear, year)
        val headerDate = AppAndroidUtils.getDateMMMddYYYYformat(selectedDate)
        // The request fires only when the new header text differs from the shown one, so
        // re-picking the displayed date does nothing.
        if (textViewDate?.text?.trim() != headerDate.trim()) {
            textViewDate?.text = headerDate
            callGetClinicList(doctor.doctor_id ?: "", selectedDate)
        }
    }

    /*
        API function start
         */
    private fun callGetClinicList(doctorId: String, selectedDate: String) {
        // Offline reuses the no-data layout with a no-internet message, hides the pager and leaves
        // clinicList as it was.
        if (!NetworkUtilities.isInternet(this)) {
            textViewNoData?.text = getString(R.string.no_internet_connection)
            layoutNoInternet?.visibility = View.VISIBLE
            viewPager?.visibility = View.GONE
            return
        }

        showLoader()
        // The call runs on the io scheduler and its result is handled on the main thread.
        disposableGetClinicList = RetrofitApiClient.createService(ApiInterface::class.java)
            .callGetClinicList(doctorId, AppAndroidUtils.getUTCDateFromyyyyMMdd(selectedDate))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    run {
                        dismissLoader()
                        if (response.isSuccessful) {
                            // Storing the body lets a later restart through updateDoctor carry the
                            // newly loaded list.
                            clinicList = response.body() as ArrayList<GetClinicListResponse>
                            setClinicResponseToView(response.body())
                        } else if (response.code() == 401) {
                            // Other failing codes fall to the parsed error message below.
                            handleAuthorizationFailed()
                        } else {
                            val error = ErrorUtils.parseError(response)
                            showAPIErrorDialog(error.message)
                        }

                    }
                },
                { throwable ->
                    run {
                        // A network or parse failure shows a generic dialog and leaves the views
                        // in their previous state.
                        dismissLoader()
                        showErrorDialog()
                    }
                }
            )
    }

    private fun setClinicResponseToView(body: List<GetClinicListResponse>?) {
        // Null and empty both show the no-data message in the layout also used for no internet.
        if (body.isNullOrEmpty()) {
            textViewNoData?.text = getString(R.string.no_data_available)
            layoutNoInternet?.visibility = View.VISIBLE
            viewPager?.visibility = View.GONE
        } else {
            layoutNoInternet?.visibility = View.GONE
            viewPager?.visibility = View.VISIBLE
            updateClinicList(body)
        }
    }

    /*
    Adapter update function start
     */
    private fun updateClinicList(clinicList: List<GetClinicListResponse>?) {
        if (clinicList.isNullOrEmpty()) {
            return
        }
        // Each clinic gets its own fragment carrying the clinic, doctor, child, header date and
        // that clinic's other_doctors, or an empty list when that is null.
        val fragments = ArrayList<Fragment>()
        for (model in clinicList) {
            val fragment = DoctorWithClinicsFragment()
            val bundle = Bundle()
            bundle.putParcelable("clinic", model)
            bundle.putParcelable("child_doctor", doctor)
            bundle.putParcelable("selected_child", children)
            // The fragment receives the formatted header text, not selectedDate.
            bundle.putString("selected_date", textViewDate.text.toString())
            bundle.putParcelableArrayList("MODEL_LIST", model.other_doctors ?: ArrayList())
            fragment.arguments = bundle
            fragments.add(fragment)

        }

        // A fresh adapter replaces the previous one on every reload.
        val viewPagerAdapter = DoctorPagerAdapter(
            supportFragmentManager,
            fragments
        )
        // Set the ViewPagerAdapter into ViewPager
        viewPager?.adapter = viewPagerAdapter
        viewPager?.setPageTransformer(true, ZoomOutPageTransformer())
        tabIndicator?.setupWithViewPager(viewPager)
        viewPager?.currentItem = position
        // A single page needs no indicator, so it is hidden.
        if (fragments.size == 1) {
            tabIndicator?.visibility = View.GONE
        } else {
            tabIndicator?.visibility = View.VISIBLE
        }

        // The hint on the date header is built after every pager build, but singleUse keeps it to
        // one showing for that ID.
        MaterialShowcaseView.Builder(this)
            .setTarget(textViewDate)
            .setDismissText("GOT IT")
            .setContentText("Click here to change the appointment booking date")
            .setDelay(500)
            .singleUse("3909") // provide a unique ID used to ensure it is only shown once
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops an in-flight clinic request when the screen is destroyed, so its result never
        // reaches the views.
        disposableGetClinicList?.dispose()
        // A disposed request never reaches its callbacks, so the loader it showed is dismissed
        // here instead.
        dismissLoader()
    }

    override fun setData(data: ChildDoctor) {
        updateDoctor(data)
    }

    private fun updateDoctor(doctorObj: ChildDoctor) {
        doctor = doctorObj
        // The current screen is finished before a new instance opens with the new doctor and the
        // same child, page and list.
        finish()
        startActivity(
            getIntent(
                this,
                doctor,
                children,
                position,
                clinicList
            )
        )
    }

    companion object {
        const val ARG_DOCTOR = "ARG_DOCTOR"
        const val ARG_CHILD = "ARG_CHILD"
        /**
         * The extra keys here must match those read in setUpDataWithView.
         */
        fun getIntent(
            activity: Activity?,
            doctor: ChildDoctor?,
            children: Children?,
            position: Int?,
            clinicList: java.util.ArrayList<GetClinicListResponse>?
        ): Intent {
            val intent = Intent(activity, DoctorWithClinicListActivity::class.java)
            intent.putExtra(ARG_DOCTOR, doctor)
            intent.putExtra(ARG_CHILD, children)
            intent.putExtra("position", position)
            intent.putExtra("MODEL_LIST", clinicList)
            // If an instance of this activity is already in the task, activities above it are
            // cleared.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }
}
