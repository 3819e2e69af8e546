/*
 * Shows a child's growth graphs in a swipeable pager and a form that records anthropometry and
 * vital signs for a chosen date, then uploads them. Setup starts in onActivityCreated, which
 * builds the pager from the selected child's parameters and wires the buttons, date picker and
 * text watchers. The BMI is computed live from weight and height, and oxygen saturation is checked
 * as it is typed. Clicking update runs validateData, which builds a request and hands it to
 * callAddUploadWeightHeightApi; on success the form is cleared and setUpDataWithView runs again.
 * The child data comes from static state on MedicalHistoryActivity, which must be set before this
 * fragment is shown.
 */
package com.soldarel.connect.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.soldarel.connect.R
import com.soldarel.connect.activity.FullScreenGraphActivity
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.activity.ViewAnthropometryActivity
import com.soldarel.connect.adapters.DoctorPagerAdapter
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.model.CommonResponse
import com.soldarel.connect.model.graph.AddAnthropometry
import com.soldarel.connect.model.graph.AddWeightHeightRequest
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.AppDateTimeUtils
import com.google.android.material.tabs.TabLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date
import java.util.Locale
import retrofit2.Response

class GrowthChartFragment : BaseFragment() {
    /**
     * Holds the running upload so onStop can dispose it and stop the response callback from
     * touching the view.
     */
    private var disposableUploadWeightHeight: Disposable? = null

    /**
     * Page to open first, read from the "position" argument; only 0, 1 or 2 is applied to the
     * pager.
     */
    private var selectedPagePosition = 0
    /**
     * Record date as year-month-day, set by setSelectedDate and joined with the current time when
     * a request is built.
     */
    private var selectedRecordDate: String = ""
    /**
     * Request code shared by the full-screen graph and the edit-record launches.
     */
    private val reqCode = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_growth_chart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before onActivityCreated, so the page position is already set when
        // setUpDataWithView reads it.
        selectedPagePosition = arguments?.getInt("position") ?: 0
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Views and listeners are set up here because the work needs both requireView() and the
        // host activity. The text watchers come after the date is set.
        setUpDataWithView()
        setUpViewListener()
    }

    private fun setUpViewListener() {
        (requireView().findViewById<EditText>(R.id.editTextWeight)).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Clearing a field, as the upload does on success, does not recompute the BMI.
                if(s.isNotEmpty()) {
                    updateBMI()
                }
            }
        })

        (requireView().findViewById<EditText>(R.id.editTextHeight)).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if(s.isNotEmpty()) {
                    updateBMI()
                }
            }
        })

        // Validate oxygen saturation while it is typed
        (requireView().findViewById<EditText>(R.id.editTextOXSat)).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Validate only once at least two characters are entered
                if (s.isNotEmpty() && s.length > 1) {
                    // The value is read from the field again, not taken from s, so the check sees
                    // the same text that was typed.
                    validEnterOxygenSaturation()
                }
            }
        })
    }

    /**
     * Shows the BMI only for children aged 60 months or more. Younger children get the three BMI
     * views hidden.
     */
    private fun updateBMI() {
        if(MedicalHistoryActivity.patientAgeInMonth >= 60) {
            val weight = (requireView().findViewById<EditText>(R.id.editTextWeight)).text.toString()
            val height = (requireView().findViewById<EditText>(R.id.editTextHeight)).text.toString()
            // A field begun with a lone decimal point is no number yet and is waited for.
            if(weight.toDoubleOrNull() != null && height.toDoubleOrNull() != null) {
                // Weight over height squared, scaled by 10000. For example, weight 20 and height
                // 100 give 10000 * 20 / 10000 = 20.0, which is displayed as "20" once the trailing
                // ".0" is removed.
                val bmi = (10000 * weight.toDouble() / (height.toDouble() * height.toDouble()))
                (requireView().findViewById<EditText>(R.id.editTextBMI)).setText(bmi.toString().removeSuffix(".0"))
                (requireView().findViewById<TextView>(R.id.textViewBMIHeader))?.visibility = VISIBLE
                (requireView().findViewById<EditText>(R.id.editTextBMI))?.visibility = VISIBLE
                (requireView().findViewById<TextView>(R.id.textViewBMIUnit))?.visibility = VISIBLE
            }
        }else {
            (requireView().findViewById<TextView>(R.id.textViewBMIHeader))?.visibility = GONE
            (requireView().findViewById<EditText>(R.id.editTextBMI))?.visibility = GONE
            (requireView().findViewById<TextView>(R.id.textViewBMIUnit))?.visibility = GONE
        }
    }

    /**
     * Called on first setup and again after each upload. Each call builds a new adapter,
     * re-registers every click listener and sets the record date back to today.
     */
    fun setUpDataWithView() {
        // From 216 months on, no graphs are shown. The record form stays, and so do the listeners
        // set below.
        if(MedicalHistoryActivity.patientAgeInMonth >= 216) {
            (requireView().findViewById<ViewPager>(R.id.viewPagerGraph))?.visibility = GONE
            (requireView().findViewById<TabLayout>(R.id.tabIndicator))?.visibility = GONE
        }
        else {
            // Each listed parameter becomes one graph page, and its index in the list is passed as
            // that page's position.
            val relevantAnthropometricalParameters: List<String> =
                MedicalHistoryActivity.selectedChild.relevant_anthropometical_parameters
            val graphPages = ArrayList<Fragment>()
            for (i in relevantAnthropometricalParameters.indices)
                graphPages.add(
                    LineGraphFragment
                        .newInstance(
                            relevantAnthropometricalParameters[i],
                            i,
                            MedicalHistoryActivity.selectedChild.assigned_chart_type?.toUpperCase(
                                Locale.getDefault()
                            )
                        )
                )
            // The child fragment manager is used because these pages are nested inside this
            // fragment.
            val doctorPagerAdapter = DoctorPagerAdapter(childFragmentManager, graphPages)
            (requireView().findViewById<ViewPager>(R.id.viewPagerGraph))?.adapter = doctorPagerAdapter
            (requireView().findViewById<TabLayout>(R.id.tabIndicator))?.setupWithViewPager(
                requireView().findViewById<ViewPager>(R.id.viewPagerGraph)
            )
            (requireView().findViewById<ViewPager>(R.id.viewPagerGraph))?.setPageTransformer(
                true,
                DepthPageTransformer()
            )
            (requireView().findViewById<ViewPager>(R.id.viewPagerGraph))?.visibility = VISIBLE
            (requireView().findViewById<TabLayout>(R.id.tabIndicator))?.visibility = VISIBLE
        }
        // Only the first three indices are applied. Any other value leaves the pager on its
        // current item.
        if (selectedPagePosition == 0 || selectedPagePosition == 1 || selectedPagePosition == 2)
            (requireView().findViewById<ViewPager>(R.id.viewPagerGraph))?.currentItem = selectedPagePosition
        // When hosted inside FullScreenGraphActivity, the full-screen button and the record form
        // are hidden, so only the graphs remain.
        if (activity is FullScreenGraphActivity) {
            (requireView().findViewById<ImageButton>(R.id.imageBtnFullScreen))?.visibility = GONE
            (requireView().findViewById<LinearLayout>(R.id.recordLayout))?.visibility = GONE
        } else {
            (requireView().findViewById<ImageButton>(R.id.imageBtnFullScreen))?.visibility = VISIBLE
            (requireView().findViewById<LinearLayout>(R.id.recordLayout))?.visibility = VISIBLE
        }

        (requireView().findViewById<ImageButton>(R.id.imageBtnFullScreen)).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                    // Opens the full-screen graph on the page currently showing, with -1 as its
                    // second value.
                    startActivityForResult(
                        FullScreenGraphActivity.getIntent(
                            requireActivity(),
                            (requireView().findViewById<ViewPager>(R.id.viewPagerGraph)).currentItem,
                            -1
                        ), reqCode
                    )

            }
        })

        // These locals are captured by the date listener below and updated when a date is picked,
        // so the dialog reopens on the last chosen date.
        val calendar = Calendar.getInstance()
        var year = calendar[Calendar.YEAR]
        var month = calendar[Calendar.MONTH]
        var day = calendar[Calendar.DAY_OF_MONTH]
        //Select Current Date
        setSelectedDate(day, month, year)
        if ((requireView().findViewById<TextView>(R.id.textViewRecordDate)) != null)
            (requireView().findViewById<TextView>(R.id.textViewRecordDate)).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // With no attached activity the dialog is null, and the safe calls below do
                    // nothing.
                    val datePickerDialog = activity?.let {
                        DatePickerDialog(
                            it,
                            DatePickerDialog.OnDateSetListener { _, selectedYear, monthOfYear, dayOfMonth ->
                                year = selectedYear
                                // DatePicker months are zero-based, the same as Calendar, so the
                                // value is stored unchanged and setSelectedDate adds one.
                                month = monthOfYear
                                day = dayOfMonth
                                setSelectedDate(dayOfMonth, monthOfYear, selectedYear)
                            },
                            year,
                            month,
                            day
                        )
                    }
                    // Records cannot be dated before the child's date of birth or after today
                    val calendar: Calendar = Calendar.getInstance()
                    // The date of birth is parsed from the UTC string. A missing or unparseable
                    // one gives null.
                    val dobTimestamp = AppAndroidUtils.getDateObjectFromUTC(
                        MedicalHistoryActivity.selectedChild.dob ?: ""
                    )
                    // With no parsed birth date, the minimum falls back to now, which leaves only
                    // today to choose.
                    calendar.time = dobTimestamp ?: Date()

                    datePickerDialog?.datePicker?.minDate = calendar.timeInMillis

                    val calendarNow = Calendar.getInstance()
                    // The maximum is set to now, so a future record date cannot be chosen.
                    datePickerDialog?.datePicker?.maxDate = calendarNow.timeInMillis
                    datePickerDialog?.show()
                }
            })
        //Detect Click on Update record button
        if ((requireView().findViewById<Button>(R.id.buttonUpdateRecord)) != null)
            (requireView().findViewById<Button>(R.id.buttonUpdateRecord))?.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View) {
                    // Nothing is uploaded unless every check in validateData passes.
                    validateData()
                }
            })
        // Detect Click on edit record button
        if ((requireView().findViewById<Button>(R.id.buttonEditRecord)) != null)
            (requireView().findViewById<Button>(R.id.buttonEditRecord))?.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View) {
                    // Opens the record list for editing with the same request code as the
                    // full-screen launch.
                    startActivityForResult(
                        ViewAnthropometryActivity.getIntent(requireActivity()),
                        reqCode
                    )
                }
            })
    }

    // Valid Oxygen Saturation Entry
    private fun validEnterOxygenSaturation() {
        val oxygenSaturation = (requireView().findViewById<EditText>(R.id.editTextOXSat)).text.toString()
        // The watcher calls this only with two or more characters. Text that is not a number, such
        // as "1.", throws here.
        val oxygenSaturationValue = oxygenSaturation.toDouble()

        // For example, "95" passes, while "105" brings up the message and clears the field, so it
        // can be typed again.
        if (!(oxygenSaturationValue >= 0 && oxygenSaturationValue <= 100)) {
            AppAndroidUtils.showLongToastMessage("Oxygen Saturation should be less than 100")
            (requireView().findViewById<EditText>(R.id.editTextOXSat)).setText("")

        } else
            print(oxygenSaturation)
    }

    // it is used to validate all data before upload weight and height
    private fun validateData() {
        // matches() needs the whole string to match: "12.5" and "123" pass, while "12.55" and
        // "1234" fail.
        val weightPattern = Regex("\\d{1,3}((\\.\\d{1,1}){0,1})") // This weight can have only 3 digit before decimal, and only one digit after it.
        // Same shape as weight: "150.5" passes, "150.55" fails.
        val heightPattern = Regex("\\d{1,3}((\\.\\d){0,1})") // This height can have only 3 digit before decimal, and only one digit after it.
        // Needs two or three digits on each side of one slash: "120/80" passes, "120/8" and
        // "120-80" fail.
        val bpPattern = Regex("^\\d{2,3}\\/\\d{2,3}$") // This blood pressure can have only 2-3 digit before and after  only on '/'.
        val pulsePattern = Regex("\\d{1,3}") // This pulse can have only up to 3 digits.
        // One or two digits: "18" passes, "120" fails.
        val respiratoryRatePattern = Regex("\\d{1,2}") // This respiratory can have only 2 digit.

        val weight: String =
            (requireView().findViewById<EditText>(R.id.editTextWeight)).text.toString()
        val height: String =
            (requireView().findViewById<EditText>(R.id.editTextHeight)).text.toString()
        val temperature: String =
            (requireView().findViewById<EditText>(R.id.editTextTemperature)).text.toString()
        val pulse: String =
            (requireView().findViewById<EditText>(R.id.editTextPluse)).text.toString()
        val respiratoryRate: String =
            (requireView().findViewById<EditText>(R.id.editTextRespRate)).text.toString()
        val bloodPressure: String =
            (requireView().findViewById<EditText>(R.id.editTextBP)).text.toString()
        val oxygenSaturation: String =
            (requireView().findViewById<EditText>(R.id.editTextOXSat)).text.toString()
        // An empty temperature becomes 0 so that the range check below skips it instead of parsing
        // an empty string. One that is no number (a lone decimal point) falls outside the range.
        val temperatureValue = if (!TextUtils.isEmpty(temperature)) temperature.toFloatOrNull() ?: Float.MAX_VALUE else 0f

        // Check pre validation
        if (weight.isEmpty() && height.isEmpty())
            AppAndroidUtils.showShortToast("Weight or Height is required")
        else if (weight.isNotEmpty() && !weightPattern.matches(weight))
            AppAndroidUtils.showShortToast("Weight should be max 3 digit and 2 digit after decimal")
        else if (height.isNotEmpty() && !heightPattern.matches(height))
            AppAndroidUtils.showShortToast("Height should be max 3 digit and 1 digit after decimal")
        else if (temperatureValue > 0 && temperatureValue < 96 || temperatureValue > 106)
            AppAndroidUtils.showShortToast("Temperature range should be between 96-106")
        else if (pulse.isNotEmpty() && !pulsePattern.matches(pulse))
            AppAndroidUtils.showShortToast("Pulse should be max 3 digit")
        else if (respiratoryRate.isNotEmpty() && !respiratoryRatePattern.matches(respiratoryRate))
            AppAndroidUtils.showShortToast("Respiratory Rate should be max 2")
        else if (bloodPressure.isNotEmpty() && !bpPattern.matches(bloodPressure))
            AppAndroidUtils.showShortToast("Blood Pressure should be like 120/80")
        else if (oxygenSaturation.isNotEmpty() && oxygenSaturation.toDouble() > 100)
            AppAndroidUtils.showShortToast("Oxygen Saturation should be less than 100")
        else if (weight.isEmpty()
            && height.isEmpty()
            && temperature.isEmpty()
            && pulse.isEmpty()
            && respiratoryRate.isEmpty()
            && bloodPressure.isEmpty()
            && oxygenSaturation.isEmpty()
        )
            // The first check already stops the case where both weight and height are empty, so
            // this branch never shows when that check fires first.
            AppAndroidUtils.showLongToastMessage("Please enter values")
        else {
            // Values are sent as the raw strings typed. Empty fields are sent as empty strings,
            // not left out.
            val addWeightHeightRequest =
                AddWeightHeightRequest(
                    AddAnthropometry(
                        MedicalHistoryActivity.selectedChild.id,
                        weight,
                        height,
                        temperature,
                        pulse,
                        respiratoryRate,
                        bloodPressure,
                        oxygenSaturation,
                        AppAndroidUtils.getUTCDateFromyyyyMMddTHHMMSS(
                            selectedRecordDate + " " + AppDateTimeUtils.getCurrentTime()
                        )
                    )
                )
            // With no network, a dialog is shown and the form keeps its values.
            if (AppAndroidUtils.isNetWorkAvailableNoMsg())
                callAddUploadWeightHeightApi(
                    MedicalHistoryActivity.selectedChild.id ?: "",
                    addWeightHeightRequest
                )
            else
                showNoInternetDialog()
        }
    }

    // Upload the anthropometry record and reset the form on success
    private fun callAddUploadWeightHeightApi(
        id: String,
        addWeightHeightRequest: AddWeightHeightRequest
    ) {
        showLoader()
        // subscribeOn sets the io thread for the network call wherever it sits in the chain, and
        // observeOn sends the result back to the main thread.
        disposableUploadWeightHeight = RetrofitApiClient.createService(ApiInterface::class.java)
            .callAddUploadWeightHeight(id, addWeightHeightRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer { response: Response<CommonResponse<Any>> ->
                dismissLoader()
                // On success the server's message is shown, every input is cleared and the setup
                // runs again, which also sets the record date back to today.
                if (response.isSuccessful) {
                    showToast(response.body()?.message)
                    (requireView().findViewById<EditText>(R.id.editTextHeight))?.setText("")
                    (requireView().findViewById<EditText>(R.id.editTextWeight))?.setText("")
                    (requireView().findViewById<EditText>(R.id.editTextBMI))?.setText("")
                    (requireView().findViewById<EditText>(R.id.editTextTemperature))?.setText("")
                    (requireView().findViewById<EditText>(R.id.editTextPluse))?.setText("")
                    (requireView().findViewById<EditText>(R.id.editTextRespRate))
                        ?.setText("")
                    (requireView().findViewById<EditText>(R.id.editTextBP))?.setText("")
                    (requireView().findViewById<EditText>(R.id.editTextOXSat))
                        ?.setText("")
                    // Rebuilding the pager gives new graph pages, so they can show the newly
                    // uploaded record.
                    setUpDataWithView()
                } else {
                    // A 401 is handled apart from other failed responses.
                    if (response.code() == 401)
                        handleAuthorizationFailed()
                    else {
                        val error = ErrorUtils.parseError(response)
                        // The !! throws if the parsed error has no message.
                        showAPIErrorDialog(error.message!!)
                    }
                }
            }, Consumer { error: Throwable? ->
                dismissLoader()
                // Any network or parse failure clears the loader and shows a general error dialog.
                showErrorDialog()
            })
    }

    // Get selected date from children date picker and set as selected date for record date
    internal fun setSelectedDate(day: Int, month: Int, year: Int) {
        (requireView().findViewById<TextView>(R.id.textViewRecordDate))?.text =
            AppAndroidUtils.checkDigit(day) + "/" + AppAndroidUtils.checkDigit(
                month + 1
            ) + "/" + year
        // The month is zero-based, so month 0 is written as 1, and the same for the text shown.
        selectedRecordDate =
            year.toString() + "-" + AppAndroidUtils.checkDigit(month + 1) + "-" + AppAndroidUtils.checkDigit(
                day
            )
    }

    override fun onStop() {
        super.onStop()
        // Disposing stops the upload callbacks from running after the fragment is stopped, when
        // requireView() could fail.
        disposableUploadWeightHeight?.dispose()
    }

    /**
     * Animates pages as the user swipes. Position is the page's offset from the center in page
     * widths: 0 is centered and 1 or -1 is one full page off to the side.
     */
    inner class DepthPageTransformer : ViewPager.PageTransformer {
        override fun transformPage(view: View, position: Float) {
            when {
                // Pages a full width or more away are reset to their normal state.
                position >= 1 -> { // [1, +Infinity)
                    // This page is way off-screen to the right.
                    view.translationX = 0f
                    view.scaleY = 1f
                    view.scaleX = 1f
                    view.alpha = 1f
                }
                position <= -1 -> { // (-Infinity, -1]
                    // This page is way off-screen to the left.
                    view.translationX = 0f
                    view.scaleY = 1f
                    view.scaleX = 1f
                    view.alpha = 1f
                }
                // A page moving out to the right is held in place, shrunk and faded. At 0.5 it is
                // moved back by half a width, scaled to 0.9 and shown at alpha 0.5.
                position >= 0 -> {
                    view.translationX = -view.width * position
                    view.scaleY = 1 - 0.2f * position
                    view.scaleX = 1 - 0.2f * position
                    view.alpha = 0f.coerceAtLeast(1 - position)
                }
                else -> {
                    // (-1,0)
                    view.translationX = (view.width * 0.5f) * position
                    view.scaleY = 1f
                    view.scaleX = 1f
                    // The alpha goes linearly from 1 at position 0 to 0.9 near -1, and it never
                    // drops below 0.
                    view.alpha = 0f.coerceAtLeast(0.1f * position + 1)
                }
            }

        }

    }
}
