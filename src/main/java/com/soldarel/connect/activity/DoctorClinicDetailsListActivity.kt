/*
 * Shows one doctor's clinics for a chosen day and lets the user page through them before booking.
 * The doctor, child, booking type, fee and clinic service id arrive as intent extras, are copied
 * into fields in onCreate and are passed on to each clinic page and to the profile screen. Every
 * date change, whether from the initial load or from the date picker, goes through
 * setHeaderDateAndCallApi. That method fetches the clinic list, which in turn rebuilds the pager.
 * A doctor handed back through setData restarts the screen with the same extras and the new
 * doctor.
 */
package com.soldarel.connect.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.soldarel.connect.R
import com.soldarel.connect.adapters.DoctorPagerAdapter
import com.soldarel.connect.animation.ZoomOutPageTransformer
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.fragments.DoctorClinicDetailsFragment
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

import kotlinx.android.synthetic.main.activity_doctor_with_clinic_list.*

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

import java.util.ArrayList
import java.util.Calendar

/**
 * Also acts as the SimpleCallbackListener for ChildDoctor, so another component can swap the
 * doctor shown here.
 */
class DoctorClinicDetailsListActivity : BaseActivity(),
    SimpleCallbackListener<ChildDoctor> {

    /**
     * Holds the clinic-list request so onDestroy can cancel it while it is still in flight.
     */
    private var disposableGetClinicList: Disposable? = null
    private var doctor:ChildDoctor = ChildDoctor()
    private var clinicServiceId:Int = 0
    private var children:Children = Children()
    private var selectedDate:String = ""
    private var bookingType: String = ""
    private var serviceFee:String = ""

    companion object {
        const val ARG_DOCTOR = "ARG_DOCTOR"
        const val ARG_CHILD = "ARG_CHILD"

        /**
         * The extra keys written here must match the ones read in setUpDataWithView.
         * FLAG_ACTIVITY_CLEAR_TOP removes any activities sitting above an existing instance of
         * this screen in the task.
         */
        fun getIntent(activity: Activity?, doctor: ChildDoctor, children: Children, bookingType: String?, serviceFee: String?,clinicServiceId:Int?): Intent {
            val intent = Intent(activity, DoctorClinicDetailsListActivity::class.java)
            intent.putExtra(ARG_DOCTOR, doctor)
            intent.putExtra(ARG_CHILD, children)
            intent.putExtra("booking_type", bookingType)
            intent.putExtra("service_fee", serviceFee)
            intent.putExtra("clinic_service_id", clinicServiceId)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctor_with_clinic_list)
        setUpDataWithView()
    }

    fun setUpDataWithView(){
        startFwdAnimation(this)
        // A missing extra falls back to an empty model or an empty string. A missing clinic
        // service id falls back to 0, which is also the default of getInt.
        doctor = intent?.getParcelableExtra(ARG_DOCTOR) ?: ChildDoctor()
        children = intent?.getParcelableExtra(ARG_CHILD) ?: Children()
        bookingType = intent?.extras?.getString("booking_type") ?: ""
        serviceFee = intent?.extras?.getString("service_fee") ?: ""
        clinicServiceId = intent?.extras?.getInt("clinic_service_id") ?: 0

        // The list always holds exactly one child, the one this booking is for.
        val list =   ArrayList<Children>()
        list.add(children)
        if(list.isNotEmpty()){
            updateChildOnFirebase(list)
        }

        // Stores the selected child's name and id in shared preferences, using empty strings when
        // either is null.
        SharedPreferenceManager.setSelectedChildName(children.name ?: "",children.id ?: "")
        setDoctorCardData(doctor)

        val calendar: Calendar = Calendar.getInstance()
        var selectedYear = calendar.get(Calendar.YEAR)
        var selectedMonth = calendar.get(Calendar.MONTH)
        var selectedDay = calendar.get(Calendar.DAY_OF_MONTH)
        // Calendar months are zero-based, so 1 is added before the value is passed on. For
        // example, MONTH 2 becomes 3.
        setHeaderDateAndCallApi(selectedDay,selectedMonth+1,selectedYear)

        textViewDate.setOnClickListener {
            // The selectedYear, selectedMonth and selectedDay locals are captured by both lambdas.
            // Updating them in the callback keeps the values that the next dialog is built from.
            val dialog = DatePickerDialog(
                this,
                { _, year, month, date ->
                    setHeaderDateAndCallApi(date,month+1,year)
                    // remember the picked date so the picker reopens on it
                    selectedYear = year
                    selectedMonth = month
                    selectedDay = date
                }
                , selectedYear
                , selectedMonth
                , selectedDay
            )
            // Setting minDate to the current time blocks the picker from choosing any day before
            // today.
            dialog.datePicker.minDate = Calendar.getInstance().timeInMillis
            dialog.show()
        }

        buttonBack.setOnClickListener {
            onBackPressed()
        }

        doctorLayout?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this@DoctorClinicDetailsListActivity)
            startActivity(DoctorProfileActivity.getIntent(this,doctor,children))
        }

    }

    private fun setDoctorCardData(doctor:ChildDoctor) {

        //region set data
        loadDoctorImageGenderWise(doctor.doctor_profile_img, imageViewDocPic, doctor.doctor_gender.equals("male", ignoreCase = true))

        textViewDoctorName.text = AppAndroidUtils.getDoctorNameWithDr(doctor.doctor_name)

        // For four exact doctor names, fixed type and degree texts replace the server data. Every
        // other doctor shows its specialization and a comma-joined education list.
        if(doctor.doctor_name == "Asha Verma") {
            textViewDocType?.text = "Wellness & Lifestyle Consultant"
            textViewDocDegree?.text = "B.D.S, B.C.S.T, Msc(Yoga), O.F.I Member"
        }else if(doctor.doctor_name == "Rohan Kale"){
            textViewDocType?.text = "Paediatrician"
            textViewDocDegree?.text = "MBBS, DCH, FIAMS"
        }else if(doctor.doctor_name == "Meera K Joshi"){
            textViewDocType?.text = "Infertility Specialist"
            textViewDocDegree?.text = "MBBS, DGO, FAGE"
        }else if(doctor.doctor_name == "Nisha Rao"){
            textViewDocType?.text = "OBG Physiotherapist"
            textViewDocDegree?.text = "BPT, MPT (OBG), MIAP"
        }else{
            textViewDocType?.text = doctor.specialization
            textViewDocDegree?.text = AppAndroidUtils.convertStringArrayListToCommaSeparatedString(doctor.education_ary)
        }

        imageViewDocPic.setBackgroundColor(ContextCompat.getColor(this , android.R.color.white))

        //endregion

    }




    @SuppressLint("SetTextI18n")
    internal fun setHeaderDateAndCallApi(dayOfMonth : Int, monthOfYear : Int, year :Int){
        //returns date in yyyy-MM-dd format
        selectedDate = AppAndroidUtils.getDateWithDashSeparator(dayOfMonth, monthOfYear, year)

        val date = AppAndroidUtils.getDateMMMddYYYYformat(selectedDate)
        // The request only runs when the formatted header text changes. Picking the same day again
        // therefore does not refetch the list or rebuild the pages.
        if(textViewDate.text.trim() != date.trim()) {
            textViewDate?.text = date
            callGetClinicList(doctor.doctor_id ?: "", selectedDate)
        }
    }


    //region getClinicList
    private fun callGetClinicList(id:String ,date:String) {

        // When offline, no request is made. The no-data layout shows the no-internet message and
        // the pager is hidden.
        if (!NetworkUtilities.isInternet(this)) {
            textViewNoData.text = getString(R.string.no_internet_connection)
            layoutNoInternet.visibility = View.VISIBLE
            viewPager.visibility = View.GONE
            return
        }

        showLoader()
        // The network call runs on the io scheduler and results come back on the main thread,
        // because the callbacks touch views. The yyyy-MM-dd date is converted to UTC before it is
        // sent.
        disposableGetClinicList =
            RetrofitApiClient.createService(ApiInterface::class.java).callGetClinicList(id,AppAndroidUtils.getUTCDateFromyyyyMMdd(date))
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    // The body is asserted non-null on a successful response. A null body would
                    // throw inside the success callback.
                    val list = response.body()!!
                    // An empty list reuses the same layout as the offline case, but with the
                    // no-data message.
                    if (list.isEmpty()) {
                        textViewNoData?.text = getString(R.string.no_data_available)
                        layoutNoInternet?.visibility = View.VISIBLE
                        viewPager?.visibility = View.GONE
                    } else {
                        layoutNoInternet.visibility = View.GONE
                        viewPager?.visibility = View.VISIBLE
                        updateClinicList(list)
                    }
                } else if (response.code() == 401) {
                    // A 401 is routed to handleAuthorizationFailed, and no error dialog is shown.
                    // Every other non-success code shows the parsed error message.
                    handleAuthorizationFailed()
                } else {
                    val err = ErrorUtils.parseError(response)
                    showAPIErrorDialog(err.message)
                }
                // The loader is dismissed after every branch of a completed response. The error
                // callback below dismisses it on its own.
                dismissLoader()
            }, { error ->
                dismissLoader()
                showErrorDialog()
            })
    }

    private fun updateClinicList(list: List<GetClinicListResponse>?) {

        // A null or empty list leaves the pager unchanged.
        if(list != null && list.isNotEmpty()){
            val fragmentList = ArrayList<Fragment>()
            for (item in list) {
                val bundle = Bundle()
                val fragment = DoctorClinicDetailsFragment()
                bundle.putParcelable("clinic",item)
                bundle.putParcelable("child_doctor",doctor)
                bundle.putParcelable("selected_child",children)
                // Each page receives the formatted header text, not the yyyy-MM-dd value held in
                // selectedDate.
                bundle.putString("selected_date",textViewDate.text.toString())
                bundle.putInt("clinic_service_id", clinicServiceId)
                bundle.putString("booking_type", bookingType)
                bundle.putString("service_fee", serviceFee)
                fragment.arguments = bundle
                fragmentList.add(fragment)
            }

            // A new adapter is built for every fetch, replacing the pages that were loaded for the
            // previous date.
            val clinicPagerAdapter = DoctorPagerAdapter(supportFragmentManager, fragmentList)
            viewPager.adapter = clinicPagerAdapter
            viewPager.setPageTransformer(true, ZoomOutPageTransformer())
            tabIndicator.setupWithViewPager(viewPager)
            // With a single clinic there is nothing to swipe between, so the page indicator is
            // hidden.
            if(fragmentList.size == 1) {
                tabIndicator.visibility = View.GONE
            } else {
                tabIndicator.visibility = View.VISIBLE
            }

            // The singleUse key makes the library show this date hint only once rather than after
            // every fetch.
            MaterialShowcaseView.Builder(this)
                .setTarget(textViewDate)
                .setDismissText("GOT IT")
                .setContentText("Click here to change the appointment booking date")
                .setDelay(500)
                .singleUse("3909")
                .show()

        }

    }

    //endregion

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a late response from touching views after the screen is destroyed. The
        // loader is dismissed here because the callback that would dismiss it will not run.
        disposableGetClinicList?.dispose()
        dismissLoader()
    }



    /**
     * Called by whatever component this activity is registered with. It replaces the current
     * doctor by restarting the screen.
     */
    override fun setData(data: ChildDoctor) {
        updateDoctor(data)
    }

    /**
     * finish comes before startActivity, so the old instance does not remain in the back stack.
     * The restarted screen runs onCreate again, which resets the date to today and refetches
     * clinics for the new doctor, while the child, booking type, fee and service id are carried
     * over.
     */
    private fun updateDoctor(doctorObj: ChildDoctor){
        doctor = doctorObj
        finish()
        startActivity(
            getIntent(
                this,
                doctor,
                children,
                bookingType,
                serviceFee,
                clinicServiceId
            )
        )
    }

}
