/*
 * Shows a child's recorded growth and vital-sign measurements as swipeable tabs and lets
 * parent-entered weight and height records be edited. Loading starts in onCreate through
 * fetchAnthroDetails, which either shows an offline layout or calls the list API; a successful
 * response is split by field into one list per measurement and handed to a pager adapter. Editing
 * goes from onEditClick to a dialog, then validateData, then the update API, which on success
 * reloads the list. The list and update calls share one disposable field, and both read the
 * selected child from MedicalHistoryActivity's companion.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView

import com.soldarel.connect.R
import com.soldarel.connect.activity.MedicalHistoryActivity.Companion.patientAgeInMonth
import com.soldarel.connect.activity.MedicalHistoryActivity.Companion.selectedChild
import com.soldarel.connect.adapters.ViewAnthropometryPagerAdapter
import com.soldarel.connect.animation.ZoomOutPageTransformer
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.CommonResponse
import com.soldarel.connect.model.graph.AddAnthropometry
import com.soldarel.connect.model.graph.AddWeightHeightRequest
import com.soldarel.connect.model.graph.Anthropometry
import com.soldarel.connect.model.graph.GetUploadWeightHeightListResponse
import com.soldarel.connect.model.graph.ShowAnthropometry
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils.Companion.checkDigit
import com.soldarel.connect.util.AppAndroidUtils.Companion.getDateFromUTCddMMyyyy
import com.soldarel.connect.util.AppAndroidUtils.Companion.getDateFromUTCyyyyMMdd
import com.soldarel.connect.util.AppAndroidUtils.Companion.getDateObjectFromUTC
import com.soldarel.connect.util.AppAndroidUtils.Companion.getUTCDateFromyyyyMMdd
import com.soldarel.connect.util.AppAndroidUtils.Companion.isNetWorkAvailableNoMsg
import com.soldarel.connect.util.NetworkUtilities

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_view_anthropometry.*

import retrofit2.Response

class ViewAnthropometryActivity : BaseActivity() {

    /**
     * Holds the subscription of whichever API call was started last; each call reassigns it, so it
     * does not keep the earlier one.
     */
    private var disposableUploadWeightHeight: Disposable? = null

    companion object {
        fun getIntent(activity: Activity): Intent =
            Intent(activity, ViewAnthropometryActivity::class.java)
    }

    /**
     * The screen has no cached data, so every creation goes straight to a network fetch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_anthropometry)
        setUpActivityToolBar(getString(R.string.hint_growth_and_vitals))
        fetchAnthroDetails()
    }

    /**
     * With no network the error layout shows the no-internet text, and that exact text is what
     * makes the retry link visible. A null child id is sent as an empty string rather than
     * skipping the call.
     */
    fun fetchAnthroDetails() {
        if (isNetWorkAvailableNoMsg()) {
            callGetUploadWeightHeightListApi(selectedChild.id ?: "")
        } else showErrorLayout(getString(R.string.no_internet_connection))
    }

    /**
     * Reloads whenever the request code is 1239, whatever the result code is, so a cancelled
     * screen also triggers a refetch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1239)
            fetchAnthroDetails()
    }

    /**
     * Builds the tab pages from one response by filtering the same records once per field. A
     * record is added to every list whose field is non-empty, so a record with both weight and
     * temperature appears in two tabs. Tabs are added even when their list is empty.
     */
    private fun setUpDataWithView(response: GetUploadWeightHeightListResponse) {
        val list: ArrayList<ShowAnthropometry> = arrayListOf()

        val weightList: ArrayList<Anthropometry> = arrayListOf()
        response.anthropometries.forEach {
            if (!TextUtils.isEmpty(it.weight)) weightList.add(it)
        }

        val heightList: ArrayList<Anthropometry> = arrayListOf()
        response.anthropometries.forEach {
            if (!TextUtils.isEmpty(it.height)) heightList.add(it)
        }

        val headCircumference: ArrayList<Anthropometry> = arrayListOf()
        response.anthropometries.forEach {
            if (!TextUtils.isEmpty(it.head_circumference)) headCircumference.add(it)
        }

        val temperatureList: ArrayList<Anthropometry> = arrayListOf()
        response.anthropometries.forEach {
            if (!TextUtils.isEmpty(it.temperature)) temperatureList.add(it)
        }

        val heartRateList: ArrayList<Anthropometry> = arrayListOf()
        response.anthropometries.forEach {
            if (!TextUtils.isEmpty(it.heart_rate)) heartRateList.add(it)
        }

        val respiratoryRateList: ArrayList<Anthropometry> = arrayListOf()
        response.anthropometries.forEach {
            if (!TextUtils.isEmpty(it.respiratory_rate)) respiratoryRateList.add(it)
        }

        val bloodPressureList: ArrayList<Anthropometry> = arrayListOf()
        response.anthropometries.forEach {
            if (!TextUtils.isEmpty(it.blood_pressure)) bloodPressureList.add(it)
        }

        val oxygenSaturationList: ArrayList<Anthropometry> = arrayListOf()
        response.anthropometries.forEach {
            if (!TextUtils.isEmpty(it.oxygen_saturation)) oxygenSaturationList.add(it)
        }

        // The old pager views are cleared before a new adapter is attached because this method
        // also runs again after each successful update.
        list.clear()
        viewPager?.removeAllViews()
        viewPager?.invalidate()
        list.add(ShowAnthropometry("Weight", weightList))
        list.add(ShowAnthropometry("Height", heightList))
        // Age decides which tabs appear: at 61 months the pager has seven tabs (Weight, Height and
        // five vitals); at 60 months or less it has three (Weight, Height, Head Circumference).
        if (patientAgeInMonth > 60) {
            list.add(ShowAnthropometry("Temperature", temperatureList))
            list.add(ShowAnthropometry("Pulse", heartRateList))
            list.add(ShowAnthropometry("Respiratory Rate", respiratoryRateList))
            list.add(ShowAnthropometry("Blood Pressure", bloodPressureList))
            list.add(ShowAnthropometry("Oxygen Saturation", oxygenSaturationList))
        } else {
            list.add(ShowAnthropometry("Head Circumference", headCircumference))
        }
        val adapter = ViewAnthropometryPagerAdapter(supportFragmentManager, list)
        viewPager?.adapter = adapter
        viewPager?.setPageTransformer(true, ZoomOutPageTransformer())
        // Setting the limit to the tab count keeps every page alive, so swiping never rebuilds a
        // page.
        viewPager.offscreenPageLimit = list.size
        tabLayout?.setupWithViewPager(viewPager)
        hideErrorLayout()
    }

    /**
     * The request runs on the IO scheduler and results come back on the main thread, so the
     * callbacks can touch views directly. The loader is dismissed first in every outcome.
     */
    private fun callGetUploadWeightHeightListApi(childId: String) {
        showLoader()
        val apiInterface = RetrofitApiClient.createService(ApiInterface::class.java)
        disposableUploadWeightHeight = apiInterface.callGetUploadWeightHeightList(childId)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe(
                { response: Response<GetUploadWeightHeightListResponse> ->
                    dismissLoader()
                    if (response.isSuccessful)
                        // A successful response with no body is treated as an empty default
                        // response, so the tabs are still built.
                        setUpDataWithView(response.body() ?: GetUploadWeightHeightListResponse())
                    else if (response.code() == 401) {
                        handleAuthorizationFailed()
                    } else {
                        val error = ErrorUtils.parseError(response)
                        showAPIErrorDialog(error.message!!)
                    }
                },
                {
                    dismissLoader()
                    showErrorDialog()
                })
    }

    /**
     * Hides the tabs and pager and shows the message. The retry listener is attached even when the
     * retry link is hidden.
     */
    private fun showErrorLayout(messages: String) {
        tabLayout?.visibility = View.GONE
        viewPager?.visibility = View.GONE
        layoutNoInternet?.visibility = View.VISIBLE
        textViewNoData?.visibility = View.VISIBLE
        textViewNoData?.text = messages
        if (messages == getString(R.string.no_internet_connection))
            textViewRetry?.visibility = View.VISIBLE
        else textViewRetry?.visibility = View.GONE
        textViewRetry?.setOnClickListener {
            fetchAnthroDetails()
        }
    }

    /**
     * Restores the tabs and pager. The message view inside the hidden layout keeps its last text.
     */
    private fun hideErrorLayout() {
        tabLayout?.visibility = View.VISIBLE
        viewPager?.visibility = View.VISIBLE
        layoutNoInternet?.visibility = View.GONE
    }

    /**
     * Only records whose role equals "parent", ignoring case, open the edit dialog; any other role
     * or an empty role does nothing. A parent record must carry a capture date and an id.
     */
    private fun onEditClick(anthropometry: Anthropometry) {
        if (!TextUtils.isEmpty(anthropometry.recorded_by_role)) {
            when (anthropometry.recorded_by_role?.toLowerCase()) {
                "parent" -> showAddUpdateRecordDialog(
                    anthropometry.weight ?: "",
                    anthropometry.height ?: "",
                    anthropometry.capture_date!!,
                    anthropometry.id!!
                )
            }
        }
    }

    /**
     * The same layout serves add and edit; here the header and button text are set for editing.
     * The dialog cannot be cancelled, so it closes only through Cancel or a successful update.
     */
    private fun showAddUpdateRecordDialog(
        weight: String = "",
        height: String = "",
        dateUtc: String = "",
        anthropometricId: String = ""
    ) {
        // Holds the date to send in yyyy-MM-dd form. It starts from the record's own date, so an
        // update without picking a date keeps the original date.
        var newDate = ""
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.dialog_add_edit_upload_weight_height, null)
        val dialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val alertDialog = dialogBuilder.create()
        val textViewHeader =
            dialogView.findViewById<TextView>(com.soldarel.connect.cuddles.care.R.id.textViewHeader)
        textViewHeader.text = getString(R.string.edit_anthropometry_detail)
        val weightEditText =
            dialogView.findViewById<EditText>(com.soldarel.connect.cuddles.care.R.id.editTextWeight)
        val heightEditText =
            dialogView.findViewById<EditText>(com.soldarel.connect.cuddles.care.R.id.editTextHeight)
        val dateTextView =
            dialogView.findViewById<TextView>(com.soldarel.connect.cuddles.care.R.id.textViewDate)
        val cancelButton = dialogView.findViewById<Button>(R.id.buttonCancelDialog)
        val updateButton = dialogView.findViewById<Button>(R.id.buttonUpdateDialog)
        updateButton.text = getString(R.string.update)

        val calendar = Calendar.getInstance()
        //Set Current values to them
        weightEditText.setText(weight.removeSuffix(".0"))
        // Stripping ".0" shows "12.0" as "12"; values such as "12.5" or "12.50" stay as they are.
        heightEditText.setText(height.removeSuffix(".0"))
        newDate = getDateFromUTCyyyyMMdd(dateUtc)
        dateTextView.text = getDateFromUTCddMMyyyy(dateUtc)
        dateTextView.isFocusableInTouchMode = false
        dateTextView.isFocusable = false
        dateTextView.isEnabled = false
        dateTextView.setBackgroundResource(R.color.light_gray)
        // The picker opens on today's date the first time. After each pick these values are
        // updated, so reopening the picker starts at the last chosen day.
        var selectedYear: Int = calendar.get(Calendar.YEAR)
        var selectedMonth: Int = calendar.get(Calendar.MONTH)
        var selectedDay: Int = calendar.get(Calendar.DAY_OF_MONTH)
        dateTextView.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this,
                { view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int ->
                    val mm = checkDigit(monthOfYear + 1)
                    val dd = checkDigit(dayOfMonth)
                    val yyyy = year.toString()
                    val selDateAndTime = "$dd/$mm/$yyyy"
                    dateTextView.setText(selDateAndTime)
                    newDate = "$yyyy-$mm-$dd"
                    selectedYear = year
                    selectedMonth = monthOfYear
                    selectedDay = dayOfMonth
                },
                selectedYear, selectedMonth, selectedDay
            )
            val calendar: Calendar = Calendar.getInstance()
            // Picks between the child's date of birth and the current moment are allowed.
            calendar.time = selectedChild.dob?.getDateObjectFromUTC()
            datePickerDialog.datePicker.minDate = calendar.timeInMillis
            datePickerDialog.datePicker.maxDate = Calendar.getInstance().timeInMillis
            datePickerDialog.show()
        }
        // Reads the fields when the button is tapped and trims whitespace, so input made of spaces
        // only counts as empty.
        updateButton.setOnClickListener {
            validateData(
                alertDialog,
                weightEditText.text.trim().toString(),
                heightEditText.text.trim().toString(),
                newDate,
                anthropometricId
            )
        }
        cancelButton.setOnClickListener { alertDialog.dismiss() }
        alertDialog.show()
    }

    /**
     * Either weight or height is enough; only when both are empty is the weight-or-height toast
     * shown. The date check comes second, so with both fields empty the date message is never
     * shown.
     */
    private fun validateData(
        alertDialog: AlertDialog,
        weight: String,
        height: String,
        selectedDate: String,
        anthropometricId: String
    ) {
        when {
            TextUtils.isEmpty(weight) && TextUtils.isEmpty(height) ->
                showToast(getString(R.string.error_weight_or_height))
            TextUtils.isEmpty(selectedDate) ->
                showToast(getString(R.string.error_select_date))
            else -> {
                // The yyyy-MM-dd date is turned back into UTC form before it is sent.
                val addWeightHeightRequest = AddWeightHeightRequest(
                    AddAnthropometry(
                        selectedChild.id,
                        weight,
                        height,
                        selectedDate.getUTCDateFromyyyyMMdd()
                    )
                )
                callUpdateUploadWeightHeightApi(
                    alertDialog,
                    selectedChild.id ?: "",
                    addWeightHeightRequest,
                    anthropometricId
                )
            }
        }
    }

    private fun callUpdateUploadWeightHeightApi(
        alertDialog: AlertDialog,
        childId: String,
        addWeightHeightRequest: AddWeightHeightRequest,
        anthropometricId: String
    ) {
        // The connectivity check runs before the loader is shown, so an offline tap shows only a
        // toast and leaves the dialog open.
        if (!NetworkUtilities.isInternet(this)) {
            showToast(getString(R.string.hint_networkError))
            return
        }
        showLoader()
        val apiInterface = RetrofitApiClient.createService(ApiInterface::class.java)
        disposableUploadWeightHeight =
            apiInterface.callUpdateUploadWeightHeight(
                childId,
                anthropometricId,
                addWeightHeightRequest
            )
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                    { response: Response<CommonResponse<Any>> ->
                        dismissLoader()
                        // The dialog closes only on success, and the list is fetched again so the
                        // tabs show the edited values. On any failure the dialog stays open with
                        // what the user typed.
                        if (response.isSuccessful) {
                            alertDialog.dismiss()
                            showToast(response.body()?.message)
                            callGetUploadWeightHeightListApi(selectedChild.id ?: "")
                        } else if (response.code() == 401) {
                            handleAuthorizationFailed()
                        } else {
                            val error = ErrorUtils.parseError(response)
                            showAPIErrorDialog(error.message)
                        }
                    },
                    {
                        dismissLoader()
                        showErrorDialog()
                    })
    }

    override fun onDestroy() {
        super.onDestroy()
        // One field holds only the most recent call, so only that request is disposed when the
        // screen is destroyed.
        disposableUploadWeightHeight?.dispose()
        // Makes sure a loader shown by an unfinished call does not outlive the screen.
        dismissLoader()
    }

    /**
     * The back animation runs after the default back handling has finished the activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }
}
