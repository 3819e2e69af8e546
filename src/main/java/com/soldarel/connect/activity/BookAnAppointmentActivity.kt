/*
 * Shows one doctor's card and one clinic's morning and evening sessions for a chosen date, and
 * starts slot booking for either session. The doctor, child, clinic and date arrive as intent
 * extras built by getIntent, are read in onCreate, and setUpDataWithView paints every view from
 * them. Picking a new date, or another active doctor of the clinic, goes through
 * callGetClinicList, which swaps in the response entry whose id matches the current clinic and
 * repaints through setUpDataWithView. Only the latest request is held in one Disposable, and
 * onDestroy disposes it.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.adapters.ClinicDoctorsListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.interfaces.SimpleCallbackListener
import com.soldarel.connect.model.appointment.ConsultationTime
import com.soldarel.connect.model.appointment.DoctorCurrentStatus
import com.soldarel.connect.model.appointment.GetClinicListResponse
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.NetworkUtilities
import com.soldarel.connect.util.SharedPreferenceManager

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.net.HttpURLConnection
import java.util.Calendar

/**
 * Acts as the click listener of the other-doctors list, receiving the tapped position as an Int.
 */
class BookAnAppointmentActivity : BaseActivity(), OnListItemClickListener<Int> {
    /**
     * Each call of callGetClinicList overwrites this, so only the most recent request can be
     * disposed in onDestroy.
     */
    private var disposableGetClinicList: Disposable? = null
    /**
     * Assigned in getBundleData; until then the safe call in onListItemClick drops any built
     * doctor.
     */
    private var listener: SimpleCallbackListener<ChildDoctor>? = null
    /**
     * These three start as empty models and are replaced from the intent extras; doctor and clinic
     * change again after a doctor pick or a reload.
     */
    private var doctor = ChildDoctor()
    private var children = Children()
    private var clinic = GetClinicListResponse()
    /**
     * Holds the date string from the intent at first; setHeaderDateAndCallApi later overwrites it
     * with the dash-separated form, not the display form.
     */
    private var selectedDate = ""
    /**
     * Both working-day strings are recomputed on every repaint of the session rows.
     */
    private var workingDaysMorning = ""
    private var workingDaysEvening = ""

    /**
     * Builds a doctor from an entry in clinic.other_doctors and passes it to listener.
     */
    override fun onListItemClick(item: Int) {
        try {
            val doctor = ChildDoctor()
            // Uses the same is_active filter that setUpDataWithView applies before building the
            // adapter, so list positions and these indices line up for the clinic currently shown.
            val otherDoctors = clinic.other_doctors?.filter { it.is_active == true }
            if (otherDoctors != null) {
                // The index is into the active doctors the adapter shows. An index outside them
                // throws, and the catch below only logs it.
                doctor.doctor_id = otherDoctors[item].resource?.id ?: ""
                doctor.doctor_name = otherDoctors[item].name
                doctor.doctor_gender = otherDoctors[item].gender
                doctor.doctor_profile_img = otherDoctors[item].profile_image
                doctor.specialization = otherDoctors[item].resource?.specialization
                doctor.education_ary = otherDoctors[item].resource?.qualifications
                // The listener set in getBundleData makes this doctor current and reloads the
                // clinic list for them.
                listener?.setData(doctor)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getBundleData must run before setUpDataWithView, which reads doctor, children and clinic
        // from the extras.
        setContentView(R.layout.activity_book_an_appointment)
        getBundleData()
        setUpDataWithView()
    }

    private fun getBundleData() {
        startFwdAnimation(this)
        // getParcelableExtra returns null for a missing extra; each field then falls back to an
        // empty model so later reads stay on non-null objects.
        doctor = intent?.getParcelableExtra(ARG_DOCTOR) ?: ChildDoctor()
        children = intent?.getParcelableExtra(ARG_CHILD) ?: Children()
        clinic = intent?.getParcelableExtra(ARG_CLINIC) ?: GetClinicListResponse()
        selectedDate = intent?.getStringExtra(ARG_SELECTED_DATE) ?: ""
        // The passed date is shown as it is; the book buttons and reloads later read it back from
        // this view.
        findViewById<TextView>(R.id.textViewDate)?.text = selectedDate
        // Another doctor of this clinic takes the doctor card, and the clinic is reloaded for them.
        listener = object : SimpleCallbackListener<ChildDoctor> {
            override fun setData(data: ChildDoctor) {
                doctor = data
                // The date shown on screen is turned back into the dash form before the request,
                // because the header holds the display form.
                callGetClinicList(data.doctor_id ?: "", AppAndroidUtils.getDateWithDashSeparator(
                    findViewById<TextView>(R.id.textViewDate)?.text.toString()))
            }
        }
    }

    /**
     * Runs on create and again after every successful reload, so it sets each visibility
     * explicitly and re-registers click listeners; setOnClickListener replaces the previous
     * listener rather than adding one.
     */
    fun setUpDataWithView() {
        // The selected child's name and id are saved to shared preferences on every paint.
        SharedPreferenceManager.setSelectedChildName(this.children.name ?: "", this.children.id ?: "")
        setDoctorCardData(doctor)

        // A non-empty logo URL is loaded; without one, the app icon is used except in one build
        // flavor, where the image view keeps whatever it already shows.
        if (!clinic.logo.isNullOrEmpty()) {
            Glide.with(this).load(clinic.logo).into(findViewById<CircleImageView>(R.id.imageViewClinicPic))
        } else if (BuildConfig.FLAVOR != "soldarelConnect") {
            Glide.with(this).load(R.drawable.app_icon).into(findViewById<CircleImageView>(R.id.imageViewClinicPic))
        }
        findViewById<TextView>(R.id.textViewClinicName)?.text = clinic.name
        findViewById<TextView>(R.id.clinicLandline)?.text = clinic.landline
        findViewById<TextView>(R.id.clinicMobile)?.text = clinic.mobile
        // A missing consultation time or status becomes an empty model for the two session
        // helpers.
        val time = clinic.consultation_time ?: ConsultationTime()
        val status = clinic.current_status ?: DoctorCurrentStatus()
        clinicDataSetForMorning(time, status)
        clinicDataSetForEvening(time, status)
        // The panel is hidden only when other_doctors is null or empty; a list of only inactive
        // doctors still shows the panel with an empty list.
        if (clinic.other_doctors.isNullOrEmpty()) {
            findViewById<RelativeLayout>(R.id.layoutOtherDoctors)?.visibility = View.GONE
        } else {
            // The !! relies on the null-or-empty check just above.
            val activeDoctors = clinic.other_doctors!!.filter { it.is_active == true }.toMutableList()
            findViewById<RecyclerView>(R.id.recyclerViewDoctors)?.layoutManager =
                LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            // The activity serves both as the context and as the click listener that receives
            // positions in onListItemClick.
            val adapter = ClinicDoctorsListAdapter(activeDoctors, this, this)
            findViewById<RecyclerView>(R.id.recyclerViewDoctors)?.adapter = adapter
            findViewById<RelativeLayout>(R.id.layoutOtherDoctors)?.visibility = View.VISIBLE
        }
        // Both book buttons do nothing when isNetWorkAvailable is false; the session name string
        // picks which slots the next screen loads.
        findViewById<TextView>(R.id.textViewBookNowMorningSlot)?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            if (AppAndroidUtils.isNetWorkAvailable()) {
                openTimeSlotActivity("Morning")
            }
        }
        findViewById<TextView>(R.id.textViewBookNowEveningSlot)?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            if (AppAndroidUtils.isNetWorkAvailable()) {
                openTimeSlotActivity("Evening")
            }
        }
        findViewById<TextView>(R.id.textViewDate)?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this@BookAnAppointmentActivity)
            // The picker always opens on today's date, not on the date in the header.
            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)
            // Calendar.MONTH and the picker's monthOfYear are both zero-based (January = 0); the
            // date helpers take 1-based months.
            DatePickerDialog(
                this@BookAnAppointmentActivity,
                DatePickerDialog.OnDateSetListener { _, pickedYear, monthOfYear, dayOfMonth ->
                    setHeaderDateAndCallApi(dayOfMonth, monthOfYear + 1, pickedYear)
                }, year,
                month,
                day
            ).apply {
                // don't allow to select past date
                datePicker.minDate = Calendar.getInstance().timeInMillis
                show()
            }
        }
        findViewById<TextView>(R.id.buttonBack)?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            onBackPressed() // go back
        }
        // Opens the profile of the current doctor, which may be one picked from the other-doctors
        // list.
        findViewById<View>(R.id.doctorLayout)?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            startActivity(DoctorProfileActivity.getIntent(this, doctor, children))
        }

        findViewById<TextView>(R.id.textViewClinicName)?.apply {
            // The bitwise or adds underlining while keeping the other paint flags, so repeating it
            // on each repaint changes nothing.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
        findViewById<LinearLayout>(R.id.clinicLayout)?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            startActivity(ClinicProfileActivity.getIntent(this, clinic, doctor))
            // Started after startActivity so the transition applies to the newly opened screen.
            AppAndroidUtils.startFwdAnimation(this)
        }
    }

    /**
     * Fills the morning row; both parameters are the clinic's own objects or empty defaults from
     * setUpDataWithView.
     */
    private fun clinicDataSetForMorning(consultationTime: ConsultationTime, currentStatus: DoctorCurrentStatus) {
        try {
            // A null flag or a missing consultation_time counts as active here, since only an
            // explicit false takes the else branch.
            if (clinic.consultation_time?.is_active_morning != false) {
                findViewById<TextView>(R.id.textViewMorningClinicTime)?.text = AppAndroidUtils.getStartAndEndTime(
                    clinic.consultation_time?.morning_start_time,
                    clinic.consultation_time?.morning_end_time
                )
            } else {
                findViewById<TextView>(R.id.textViewMorningClinicTime)?.text =
                    AppAndroidUtils.getStartAndEndTime(consultationTime.morning_start_time, consultationTime.morning_end_time)
            }
            // A null availability flag also counts as available; when unavailable, the button goes
            // INVISIBLE so it keeps its space, and the message is shown instead.
            if (clinic.current_status?.is_available_in_morning != false) {
                findViewById<TextView>(R.id.textViewBookNowMorningSlot)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewMorningClinicDetails)?.visibility = View.GONE
                findViewById<TextView>(R.id.textViewMorningClinicDetails1)?.visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.textViewBookNowMorningSlot)?.visibility = View.INVISIBLE
                val morningAvailibilityMsg = currentStatus.morning_availibility_msg ?: ""
                // With limit 2 the message splits at the first period only: "On leave. Back soon."
                // gives "On leave" and " Back soon.", while "Closed." gives "Closed" and an empty
                // second part, which hides the second line.
                val splitArray = morningAvailibilityMsg.split(".", limit = 2)
                if (splitArray.isEmpty()) {
                    findViewById<TextView>(R.id.textViewMorningClinicDetails)?.visibility = View.GONE
                    findViewById<TextView>(R.id.textViewMorningClinicDetails1)?.visibility = View.GONE
                } else if (splitArray.size == 1) {
                    findViewById<TextView>(R.id.textViewMorningClinicDetails)?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textViewMorningClinicDetails1)?.visibility = View.GONE
                    findViewById<TextView>(R.id.textViewMorningClinicDetails)?.text = morningAvailibilityMsg
                } else {
                    findViewById<TextView>(R.id.textViewMorningClinicDetails)?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textViewMorningClinicDetails)?.text = splitArray[0]
                    if (splitArray[1].isEmpty()) {
                        findViewById<TextView>(R.id.textViewMorningClinicDetails1)?.visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.textViewMorningClinicDetails1)?.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.textViewMorningClinicDetails1)?.text = splitArray[1]
                    }
                }
            }
            // The next-time line appears only when an ETA string is present.
            if (clinic.current_status?.morning_eta.isNullOrEmpty()) {
                findViewById<TextView>(R.id.textViewMorningClinicNextTime)?.visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.textViewMorningClinicNextTime)?.visibility = View.VISIBLE
                val total = clinic.current_status?.morning_total_appointment
                val complete = clinic.current_status?.morning_completed_appointment
                // Waiting count is total minus completed: total 12 and completed 9 append "(3
                // patients waiting)"; a null count or a result of zero or less shows just the
                // time.
                var waitingCount = 0
                if (total != null && complete != null)
                    waitingCount = total - complete
                if (waitingCount > 0)
                    findViewById<TextView>(R.id.textViewMorningClinicNextTime)?.text = AppAndroidUtils.convertDateInToHHMMA(clinic.current_status?.morning_eta) + " (" + waitingCount + " patients waiting)"
                else
                    findViewById<TextView>(R.id.textViewMorningClinicNextTime)?.text = AppAndroidUtils.convertDateInToHHMMA(clinic.current_status?.morning_eta)
            }

            // Unlike the checks above, only an explicit true shows the morning block, and it also
            // hides the both-closed layout.
            if (clinic.consultation_time?.is_active_morning == true) {
                findViewById<LinearLayout>(R.id.layoutMorningSlot)?.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.layoutBothSlot)?.visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.layoutMorningSlot)?.visibility = View.GONE
            }


            // When both sessions are explicitly inactive the combined layout is shown; the evening
            // helper runs after this and re-shows it only if evening is active, which it cannot be
            // here.
            if (clinic.consultation_time?.is_active_morning == false && clinic.consultation_time?.is_active_evening == false) {
                findViewById<LinearLayout>(R.id.layoutMorningSlot)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.layoutEveningSlot)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.layoutBothSlot)?.visibility = View.VISIBLE
            }
            // The false flag selects the morning working days; the evening helper passes true.
            workingDaysMorning = AppAndroidUtils.getClinicWorkingDays(clinic.clinic_working_day ?: arrayListOf(), false)
            if (workingDaysMorning.isEmpty()) {
                findViewById<LinearLayout>(R.id.llWorkingDaysSlotMorning)?.visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.textViewWorkingDaysMorning)?.text = workingDaysMorning
                findViewById<LinearLayout>(R.id.llWorkingDaysSlotMorning)?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Mirrors the morning helper with the evening fields, flags and views.
     */
    private fun clinicDataSetForEvening(consultationTime: ConsultationTime, currentStatus: DoctorCurrentStatus) {
        try {
            if (clinic.consultation_time?.is_active_evening != false) {
                findViewById<TextView>(R.id.textViewEveningClinicTime)?.text = AppAndroidUtils.getStartAndEndTime(
                    clinic.consultation_time?.evening_start_time,
                    clinic.consultation_time?.evening_end_time
                )
            } else {
                findViewById<TextView>(R.id.textViewEveningClinicTime)?.text =
                    AppAndroidUtils.getStartAndEndTime(consultationTime.evening_start_time, consultationTime.evening_end_time)
            }
            if (clinic.current_status?.is_available_in_evening != false) {
                findViewById<TextView>(R.id.textViewBookNowEveningSlot)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewEveningClinicDetails)?.visibility = View.GONE
                findViewById<TextView>(R.id.textViewEveningClinicDetails1)?.visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.textViewBookNowEveningSlot)?.visibility = View.INVISIBLE
                val eveningAvailibilityMsg = currentStatus.evening_availibility_msg ?: ""
                val splitArray = eveningAvailibilityMsg.split(".", limit = 2)
                if (splitArray.isEmpty()) {
                    findViewById<TextView>(R.id.textViewEveningClinicDetails)?.visibility = View.GONE
                    findViewById<TextView>(R.id.textViewEveningClinicDetails1)?.visibility = View.GONE
                } else if (splitArray.size == 1) {
                    findViewById<TextView>(R.id.textViewEveningClinicDetails)?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textViewEveningClinicDetails1)?.visibility = View.GONE
                    findViewById<TextView>(R.id.textViewEveningClinicDetails)?.text = eveningAvailibilityMsg
                } else {
                    findViewById<TextView>(R.id.textViewEveningClinicDetails)?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textViewEveningClinicDetails)?.text = splitArray[0]
                    if (splitArray[1].isEmpty()) {
                        findViewById<TextView>(R.id.textViewEveningClinicDetails1)?.visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.textViewEveningClinicDetails1)?.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.textViewEveningClinicDetails1)?.text = splitArray[1]
                    }
                }
            }
            // Same ETA and waiting-count rules as the morning row.
            if (clinic.current_status?.evening_eta.isNullOrEmpty()) {
                findViewById<TextView>(R.id.textViewEveningClinicNextTime)?.visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.textViewEveningClinicNextTime)?.visibility = View.VISIBLE
                val total = clinic.current_status?.evening_total_appointment
                val complete = clinic.current_status?.evening_completed_appointment
                var waitingCount = 0
                if (total != null && complete != null)
                    waitingCount = total - complete
                if (waitingCount > 0)
                    findViewById<TextView>(R.id.textViewEveningClinicNextTime)?.text = AppAndroidUtils.convertDateInToHHMMA(clinic.current_status?.evening_eta) + " (" + waitingCount + " patients waiting)"
                else
                    findViewById<TextView>(R.id.textViewEveningClinicNextTime)?.text = AppAndroidUtils.convertDateInToHHMMA(clinic.current_status?.evening_eta)
            }

            // An explicit true shows the evening block and hides the both-closed layout.
            if (clinic.consultation_time?.is_active_evening == true) {
                findViewById<LinearLayout>(R.id.layoutEveningSlot)?.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.layoutBothSlot)?.visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.layoutEveningSlot)?.visibility = View.GONE
            }
            workingDaysEvening = AppAndroidUtils.getClinicWorkingDays(clinic.clinic_working_day ?: arrayListOf(), true)
            if (workingDaysEvening.isEmpty()) {
                findViewById<LinearLayout>(R.id.llWorkingDaysSlotEvening)?.visibility = View.GONE
            } else if (BuildConfig.FLAVOR == "partnerFlavorB") {
                findViewById<TextView>(R.id.textViewWorkingDaysEvening)?.text = workingDaysEvening
                findViewById<LinearLayout>(R.id.llWorkingDaysSlotEvening)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewEvening)?.visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.textViewWorkingDaysEvening)?.text = workingDaysEvening
                findViewById<LinearLayout>(R.id.llWorkingDaysSlotEvening)?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the slot screen for the given session; the date is passed in the display form read
     * from the header, not in the dash form.
     */
    private fun openTimeSlotActivity(slotSession: String) {
        try {
            // The header is fetched without a safe call here, so a missing view throws and is only
            // logged by the catch.
            startActivity(
                AppointmentTimeSlotActivity.getIntent(
                    this,
                    doctor,
                    children.id ?: "",
                    children.name ?: "",
                    findViewById<TextView>(R.id.textViewDate).text.toString(),
                    clinic.id ?: "",
                    "OFFLINE",
                    "",
                    slotSession,
                    clinic.name ?: "",
                    false,
                    clinic
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the doctor card; the gender flag is true only for "male" in any letter case, so null
     * or other values pick the other placeholder.
     */
    private fun setDoctorCardData(doctor: ChildDoctor) {
        loadDoctorImageGenderWise(
            doctor.doctor_profile_img,
            findViewById(R.id.imageViewDocPic),
            doctor.doctor_gender.equals("male", true)
        )
        findViewById<TextView>(R.id.textViewDoctorName).text = AppAndroidUtils.getDoctorNameWithDr(doctor.doctor_name)
        // One build flavor uses a fixed 17sp size for the doctor name.
        if (BuildConfig.FLAVOR == "partnerFlavorB") {
            findViewById<TextView>(R.id.textViewDoctorName).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        }
        // fixed profile text for particular doctors
        if (doctor.doctor_name == "Anna Example") {
            findViewById<TextView>(R.id.textViewDocType)?.text = "Wellness & Lifestyle Consultant"
            findViewById<TextView>(R.id.textViewDocDegree)?.text = "B.D.S, B.C.S.T, Msc(Yoga), O.F.I Member"
        } else if (doctor.doctor_name == "Bruno Sample") {
            findViewById<TextView>(R.id.textViewDocType)?.text = "Paediatrician"
            findViewById<TextView>(R.id.textViewDocDegree)?.text = "MBBS, DCH, FIAMS"
        } else if (doctor.doctor_name == "Clara T Sample") {
            findViewById<TextView>(R.id.textViewDocType)?.text = "Infertility Specialist"
            findViewById<TextView>(R.id.textViewDocDegree)?.text = "MBBS, DGO, FAGE"
        } else if (doctor.doctor_name == "Dana Placeholder") {
            findViewById<TextView>(R.id.textViewDocType)?.text = "OBG Physiotherapist"
            findViewById<TextView>(R.id.textViewDocDegree)?.text = "BPT, MPT (OBG), MIAP"
        } else {
            findViewById<TextView>(R.id.textViewDocType).text = doctor.specialization
            // The qualification list is shown as one comma-separated string.
            findViewById<TextView>(R.id.textViewDocDegree).text =
                AppAndroidUtils.convertStringArrayListToCommaSeparatedString(doctor.education_ary)
        }
        // The white background sits behind the loaded image.
        findViewById<ImageView>(R.id.imageViewDocPic)
            .setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
    }

    /**
     * Takes a 1-based month, as the picker callback passes it, and reloads only when the display
     * form differs from the header, so re-picking the shown date sends no request.
     */
    internal fun setHeaderDateAndCallApi(dayOfMonth: Int, month: Int, year: Int) {
        // >>>>>> set date
        selectedDate = AppAndroidUtils.getDateWithDashSeparator(dayOfMonth, month, year)
        // This local shadows the field; the field keeps the dash form for the request below, while
        // this holds the display form for the header.
        val selectedDate = AppAndroidUtils.getDateMMMddYYYYformat(selectedDate)

        if (findViewById<TextView>(R.id.textViewDate)?.text?.trim() != selectedDate.trim()) {
            // >>>>>> set date
            findViewById<TextView>(R.id.textViewDate)?.text = selectedDate
            // >>>>>> call api
            callGetClinicList(doctor.doctor_id ?: "", this.selectedDate)
        }
    }

    /**
     * With no internet it shows a dialog and returns before the loader appears; otherwise it
     * requests the clinics for the doctor on the given date, converted by getUTCDateFromyyyyMMdd,
     * on the io scheduler and handles results on the main thread.
     */
    private fun callGetClinicList(doctorId: String, date: String?) {
        if (!NetworkUtilities.isInternet(this)) {
            showNoInternetDialog()
            return
        }
        showLoader()
        disposableGetClinicList = RetrofitApiClient.createService(ApiInterface::class.java)
            .callGetClinicList(doctorId, AppAndroidUtils.getUTCDateFromyyyyMMdd(date))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Consumer<retrofit2.Response<MutableList<GetClinicListResponse>>> {
                @Throws(Exception::class)
                override fun accept(response: retrofit2.Response<MutableList<GetClinicListResponse>>) {
                    if (response.isSuccessful) {
                        // An empty list shows a no-data dialog and leaves the current clinic on
                        // screen.
                        if (response.body()?.isEmpty()!!) {
                            showAPIErrorDialog(getString(R.string.no_data_available))
                        } else {
                            // Only the entry with the current clinic's id replaces it; if none
                            // matches, the screen stays unchanged with no message.
                            response.body()?.firstOrNull { it.id == clinic.id }?.let {
                                this@BookAnAppointmentActivity.clinic = it
                                setUpDataWithView()
                            }
                        }
                    } else {
                        when {
                            // A 401 goes to handleAuthorizationFailed instead of an error dialog.
                            response.code() == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                handleAuthorizationFailed()
                            }

                            else -> {
                                // Any other failing status shows the message parsed from the error
                                // body.
                                val error = ErrorUtils.parseError(response)
                                showAPIErrorDialog(error.message)
                            }
                        }
                    }
                    // Reached after every HTTP response, successful or not; transport and parsing
                    // failures go to the second consumer instead.
                    dismissLoader()
                }
            }, object : Consumer<Throwable?> {
                @Throws(Exception::class)
                override fun accept(throwable: Throwable?) {
                    // Covers errors that produce no response, such as a lost connection, and shows
                    // a generic error dialog.
                    dismissLoader()
                    showErrorDialog()
                }
            })
    }

    companion object {
        /**
         * Extra keys shared by getIntent and getBundleData; the doctor, child and clinic models
         * travel as Parcelables.
         */
        const val ARG_DOCTOR = "ARG_DOCTOR"
        const val ARG_CHILD = "ARG_CHILD"
        const val ARG_CLINIC = "ARG_CLINIC"
        const val ARG_SELECTED_DATE = "ARG_SELECTED_DATE"
        /**
         * Builds the launch intent with all four extras; FLAG_ACTIVITY_CLEAR_TOP clears activities
         * above an instance already in the task instead of stacking a new one on top.
         */
        fun getIntent(
            activity: Activity,
            doctor: ChildDoctor,
            children: Children,
            clinic: GetClinicListResponse,
            selectedDate: String
        ): Intent {
            return Intent(activity, BookAnAppointmentActivity::class.java).apply {
                putExtra(ARG_DOCTOR, doctor)
                putExtra(ARG_CHILD, children)
                putExtra(ARG_CLINIC, clinic)
                putExtra(ARG_SELECTED_DATE, selectedDate)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a pending response from touching views after the screen is destroyed. A
        // disposed request never reaches its callbacks, so the loader is dismissed here.
        disposableGetClinicList?.dispose()
        dismissLoader()
    }
}
