/*
 * Edits one milestone for the child held in MedicalHistoryActivity.selectedChild: the user marks
 * it achieved, picks a date and attaches a photo, and saving sends the data to the server. The
 * date can be set two ways that stay in sync. The date picker fills the years and months fields,
 * and editing those fields recomputes a date as the child's DOB plus that age. Either path ends in
 * updateDate, which writes the shown date and milestoneDate. A picked photo is uploaded through
 * AWSFileUtils, whose callback stores the returned URL in imageUrl. Save posts to the add or the
 * edit endpoint, and a successful save finishes the screen with RESULT_OK.
 */
package com.soldarel.connect.activity

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.DatePicker
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.soldarel.connect.R
import com.soldarel.connect.aws.AWSFileUtils
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.imagepicker.model.Config
import com.soldarel.connect.imagepicker.ui.imagepicker.ImagePicker
import com.soldarel.connect.model.milestone.AddUpdateMilestoneRequest
import com.soldarel.connect.model.milestone.AddUpdateMilestoneResponse
import com.soldarel.connect.model.milestone.MilestoneData
import com.soldarel.connect.model.milestone.MilestoneRequest
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.NetworkUtilities
import com.soldarel.connect.util.SharedPreferenceManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_add_update_milestone.*
import pub.devrel.easypermissions.EasyPermissions
import retrofit2.Response

/**
 * Implements the EasyPermissions callbacks so it can ask for storage access before picking a
 * photo, and the AWS upload listener so it receives the uploaded photo's URL and can show or hide
 * the loader during the upload.
 */
class AddUpdateMilestoneActivity : BaseActivity(), EasyPermissions.PermissionCallbacks,
    AWSFileUtils.OnAwsImageUploadListener {

    /**
     * The child's current age as (years, months), taken from calculateAge on the DOB. It caps both
     * fields, for example an age of (3, 4) allows at most 3 years and, at 3 years, at most 4
     * months.
     */
    private lateinit var yearMonthFromChildDOB: Pair<Int, Int>
    private var minYearValue = 0
    /**
     * Upper bound for the years field, equal to the child's age in whole years.
     */
    private var maxYearValue = 0
    private var minMonthValue = 0
    /**
     * Upper bound for the months field: 11 normally, and the child's extra months when the years
     * field equals the child's full years.
     */
    private var maxMonthValue = 0
    /**
     * Set to the add or the edit call in callAddOrUpdateMilestoneApi, and subscribed to there.
     */
    private lateinit var milestoneApi: Observable<Response<AddUpdateMilestoneResponse>>
    /**
     * Disposed in onStop, so a response that arrives after the screen stops is not handled.
     */
    private var disposableAddUpdateMilestone: Disposable? = null
    private lateinit var milestoneData: MilestoneData
    /**
     * Becomes true only after a successful save. onBackPressed then returns RESULT_OK to the
     * caller.
     */
    private var isDataChanged: Boolean = false

    //Data Which need to Hit upon server milestone
    private var imageUrl: String = ""
    /**
     * Date in yyyy-MM-dd form. It is converted to UTC only when the request is built on save.
     */
    private var milestoneDate: String = ""
    /**
     * Read from the switch only at save time.
     */
    private var milestoneSwitch: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_update_milestone)
        setUpDataWithView()
    }


    private fun setUpDataWithView() {
        setUpActivityToolBar(getString(R.string.milestones))

        //Get Data from Previous Screen
        milestoneData = intent.getParcelableExtra(ARG_MILESTONE) ?: MilestoneData()

        //Set Milestone Text
        textViewMilestoneText.text = milestoneData.name

        //Set Milestone Switch
        switchMilestone.isChecked = milestoneData.achieved!!

        //Set Milestone Image
        imageUrl = milestoneData.file ?: ""
        // Only an existing image URL is loaded. Otherwise the layout's default image stays.
        if (!TextUtils.isEmpty(imageUrl)) {
            loadCircularImage(milestoneData.file, imageViewMilestonePic)
        }

        //Use Childs DOB
        yearMonthFromChildDOB =
            AppAndroidUtils.calculateAge(
                AppAndroidUtils.getDateObjectFromUTC(
                    MedicalHistoryActivity.selectedChild.dob!!
                )!!
            )
        //Set Min and Max value for Year
        minYearValue = 0
        // The years field may not go past the child's current age, so a milestone cannot fall in
        // the future.
        maxYearValue = yearMonthFromChildDOB.first

        //Set Default Min and Max value for Month
        minMonthValue = 0
        maxMonthValue = 11

        // Holds the achieved date when there is one, otherwise now. It seeds the picker and the
        // initial age fields.
        val currentDate = Calendar.getInstance()
        //Set Date and Year in Textview
        val dateAchieved = milestoneData.date_achieved

        // A milestone that already has a date shows it. A new one defaults to today through
        // updateDate.
        if (!dateAchieved.isNullOrEmpty()) {
            textViewMilestoneDate.text =
                AppAndroidUtils.getDateFromUTCddMMyyyy(dateAchieved)
            milestoneDate =
                AppAndroidUtils.getDateFromUTCyyyyMMdd(dateAchieved)

            // Moves the calendar to the stored date, so the picker opens on it and the age fields
            // below show the age at that date.
            currentDate.time =
                AppAndroidUtils.getDateObjectFromUTC(dateAchieved)!!
        } else {
            updateDate(
                currentDate.get(Calendar.DAY_OF_MONTH),
                currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.YEAR)
            )
        }

        // Captured by the listeners below. They are passed to the dialog only once, when the
        // dialog is built.
        var year = currentDate.get(Calendar.YEAR)
        var month = currentDate.get(Calendar.MONTH)
        var day = currentDate.get(Calendar.DAY_OF_MONTH)


        val datePickerDialog =
            DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, selectedYear: Int, selectedMonth: Int, dayOfMonth: Int) {
                    val yearCal = Calendar.getInstance()
                    yearCal.set(selectedYear, selectedMonth, dayOfMonth)
                    // Age of the child at the picked date, as (years, months).
                    val diff = AppAndroidUtils.calculateYearsAndMonths(
                        AppAndroidUtils.getDateObjectFromUTC(
                            MedicalHistoryActivity.selectedChild.dob!!
                        )!!, yearCal.time
                    )

                    maxMonthValue = if (editTextYears.text.toString()
                            .toIntOrNull() == maxYearValue
                    ) yearMonthFromChildDOB.second else 11

                    // Writing the fields fires their watchers, which recompute a date from DOB
                    // plus age. updateDate runs afterwards, so the exact picked day replaces that
                    // derived date.
                    editTextYears.setText(diff.first.toString())
                    editTextMonths.setText(diff.second.toString())
                    updateDate(dayOfMonth, selectedMonth, selectedYear)
                    day = dayOfMonth
                    month = selectedMonth
                    year = selectedYear
                }

            }, year, month, day)

        val datePickerDOBParam = Calendar.getInstance()
        datePickerDOBParam.time =
            AppAndroidUtils.getDateObjectFromUTC(MedicalHistoryActivity.selectedChild.dob!!)

        // The picker allows dates only from the child's DOB up to today.
        datePickerDialog.datePicker.minDate = datePickerDOBParam.timeInMillis
        datePickerDialog.datePicker.maxDate = Calendar.getInstance().timeInMillis

        // Fills the age fields for the initial date. The watchers are attached further down, so
        // this first fill does not rewrite the date.
        val diff = AppAndroidUtils.calculateYearsAndMonths(
            AppAndroidUtils.getDateObjectFromUTC(
                MedicalHistoryActivity.selectedChild.dob!!
            )!!, currentDate.time
        )
        editTextYears.setText(diff.first.toString())
        editTextMonths.setText(diff.second.toString())
        // At full age the months are capped at the child's extra months, for example 4 for an age
        // of (3, 4). Otherwise the cap is 11.
        maxMonthValue =
            if (yearMonthFromChildDOB.first == editTextYears.text.toString()
                    .toInt()
            ) yearMonthFromChildDOB.second else 11

        textViewMilestoneDate.setOnClickListener(View.OnClickListener {
            datePickerDialog.show()
        })

        imageViewMilestonePic.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selectImage()
            }
        })

        editTextYears.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty text is ignored, so clearing the field leaves the date unchanged until a
                // number is typed or focus is lost.
                if (TextUtils.isEmpty(s)) {
                    //do nothing
                } else {
                    var enteredYear: Int = s.toString().toInt()
                    // Typing a year above the age shows a toast and puts the maximum back.
                    // setText("") re-enters this watcher with empty text, and append re-enters it
                    // with the maximum.
                    if (enteredYear > maxYearValue) {
                        showToast("You can't add milestone for the future date.")
                        editTextYears.setText("")
                        editTextYears.append(maxYearValue.toString())
                        enteredYear = maxYearValue
                    }

                    // At the child's full years the months field is forced to its cap. That write
                    // fires the months watcher, which also recomputes the date.
                    if (yearMonthFromChildDOB.first == enteredYear) {
                        maxMonthValue = yearMonthFromChildDOB.second
                        editTextMonths.setText(maxMonthValue.toString())
                    } else {
                        maxMonthValue = 11
                    }

                    // The milestone date is the DOB plus the typed years and months. For example,
                    // DOB 2020-03-15 plus 2 years 5 months gives 2022-08-15.
                    val cal = Calendar.getInstance()
                    cal.time =
                        AppAndroidUtils.getDateObjectFromUTC(MedicalHistoryActivity.selectedChild.dob!!)!!
                    cal.add(Calendar.YEAR, enteredYear)
                    // An empty months field counts as 0. Calendar.add keeps the day within the
                    // target month, so a DOB of 31 Jan plus 1 month lands on the last day of
                    // February.
                    cal.add(Calendar.MONTH, editTextMonths.text.toString().toIntOrNull() ?: 0)

                    // A 0-year, 0-month age must not land before the DOB, so a day earlier
                    // than the DOB day is raised to the DOB day.
                    var milestoneDay = cal.get(Calendar.DAY_OF_MONTH)
                    if (editTextYears.text.toString().toInt() == 0 && (editTextMonths.text.toString()
                            .toIntOrNull() ?: 0) == 0
                    ) {
                        if (milestoneDay < cal.get(Calendar.DAY_OF_MONTH)) {
                            val calendar = Calendar.getInstance()
                            calendar.time =
                                AppAndroidUtils.getDateObjectFromUTC(MedicalHistoryActivity.selectedChild.dob!!)!!

                            milestoneDay = calendar.get(Calendar.DAY_OF_MONTH)
                        } else {
                            milestoneDay = cal.get(Calendar.DAY_OF_MONTH)
                        }
                    }

                    // Special handling of the day when the age equals the child's full current
                    // age.
                    if (editTextYears.text.toString()
                            .toInt() == yearMonthFromChildDOB.first && (editTextMonths.text.toString()
                            .toIntOrNull() ?: 0) == yearMonthFromChildDOB.second
                    ) {
                        if (milestoneDay > cal.get(Calendar.DAY_OF_MONTH)) {
                            milestoneDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                        } else {
                            milestoneDay = cal.get(Calendar.DAY_OF_MONTH)
                        }
                    }

                    // Shows the computed date and stores it as milestoneDate.
                    updateDate(milestoneDay, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR))

                    // Keeps the picker on the same date the fields now describe, so reopening it
                    // starts there.
                    datePickerDialog.updateDate(
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        milestoneDay
                    )
                    day = milestoneDay
                    month = cal.get(Calendar.MONTH)
                    year = cal.get(Calendar.YEAR)
                }
            }

        })

        editTextMonths.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s)) {
                    //do nothing
                } else {
                    // Same flow as the years watcher, but with the month typed here and the years
                    // read from the other field, where empty counts as 0.
                    var enteredMonth: Int = s.toString().toInt()
                    // For example, with maxMonthValue 4, typing 7 shows the future-date toast and
                    // resets the field to 4.
                    if (enteredMonth > maxMonthValue) {
                        showToast(getString(R.string.error_future_milestone))
                        editTextMonths.setText("")
                        editTextMonths.append(maxMonthValue.toString())
                        enteredMonth = maxMonthValue
                    }

                    val cal = Calendar.getInstance()
                    cal.time =
                        AppAndroidUtils.getDateObjectFromUTC(MedicalHistoryActivity.selectedChild.dob!!)!!
                    cal.add(Calendar.YEAR, editTextYears.text.toString().toIntOrNull() ?: 0)
                    cal.add(Calendar.MONTH, enteredMonth)

                    var milestoneDay = cal.get(Calendar.DAY_OF_MONTH)
                    // Same zero-age handling of the day as in the years watcher.
                    if ((editTextYears.text.toString().toIntOrNull() ?: 0) == 0 && enteredMonth == 0) {
                        if (milestoneDay < cal.get(Calendar.DAY_OF_MONTH)) {
                            val calendar = Calendar.getInstance()
                            calendar.time =
                                AppAndroidUtils.getDateObjectFromUTC(MedicalHistoryActivity.selectedChild.dob!!)!!

                            milestoneDay = calendar.get(Calendar.DAY_OF_MONTH)
                        } else {
                            milestoneDay = cal.get(Calendar.DAY_OF_MONTH)
                        }
                    }

                    // Same full-age handling of the day as in the years watcher.
                    if ((editTextYears.text.toString()
                            .toIntOrNull() ?: 0) == yearMonthFromChildDOB.first && enteredMonth == yearMonthFromChildDOB.second
                    ) {
                        if (milestoneDay > cal.get(Calendar.DAY_OF_MONTH)) {
                            milestoneDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                        } else {
                            milestoneDay = cal.get(Calendar.DAY_OF_MONTH)
                        }
                    }

                    // Both watchers end the same way, so the shown date, milestoneDate and the
                    // picker always follow the last edit.
                    updateDate(milestoneDay, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR))

                    datePickerDialog.updateDate(
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        milestoneDay
                    )
                    day = milestoneDay
                    month = cal.get(Calendar.MONTH)
                    year = cal.get(Calendar.YEAR)
                }
            }

        })

        // When focus leaves an empty field it becomes "0". That fires the watcher, so the date is
        // recomputed for age 0 in that part.
        editTextYears.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val year: String = editTextYears.text.toString()
                if (TextUtils.isEmpty(year.trim())) {
                    editTextYears.setText("0")
                }
            }
        }

        editTextMonths.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val month: String = editTextMonths.text.toString()
                if (TextUtils.isEmpty(month.trim())) {
                    editTextMonths.setText("0")
                }
            }
        }
    }

    /**
     * month is the zero-based Calendar month, so 1 is added to it. For example, updateDate(5, 0,
     * 2023) shows checkDigit(5)/checkDigit(1)/2023 and stores 2023-checkDigit(1)-checkDigit(5).
     */
    fun updateDate(day: Int, month: Int, year: Int) {
        textViewMilestoneDate.text =
            AppAndroidUtils.checkDigit(day) + "/" + AppAndroidUtils.checkDigit(month + 1) + "/" + year
        milestoneDate =
            year.toString() + "-" + AppAndroidUtils.checkDigit(month + 1) + "-" + AppAndroidUtils.checkDigit(
                day
            )
    }

    /**
     * Opens the gallery only when storage write permission is held. Otherwise it asks for the
     * permission, and the grant callback calls this method again.
     */
    private fun selectImage() {
        if (EasyPermissions.hasPermissions(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            // Request code 111 is the one onActivityResult checks for. Max size 1 limits the pick
            // to a single image.
            ImagePicker.with(this) //  Initialize ImagePicker with activity context
                .setFolderMode(true) //  Set folder mode
                .setFolderTitle("Album") //  Set folder title
                .setRootDirectoryName(Config.ROOT_DIR_DCIM) //  Set Root directory
                .setDirectoryName("Profile Photo") //  Set directory name
                .setMultipleMode(true) //  Select multiple images or single image
                .setShowNumberIndicator(true) //  Show Image selection count number on gallery icon
                .setMaxSize(1) //  Max images can be selected
                .setLimitMessage("You can not select multiple images") //  Message shown when the max size is reached
                .setRequestCode(111) //  Set request code
                .start()
        } else {
            // Request code 112. EasyPermissions reports the result through onPermissionsGranted or
            // onPermissionsDenied.
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.msg_runtime_permission),
                112,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    /**
     * Any grant reruns selectImage, whatever the request code.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        selectImage()
    }

    /**
     * Denial does nothing, so the photo stays unchanged.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {

    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the raw result to EasyPermissions, which calls the two callbacks above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only a successful return from the picker started with request code 111.
        if (resultCode == Activity.RESULT_OK && requestCode == 111) {

            // Without network the picked image is dropped, and the user must pick it again later.
            if (!NetworkUtilities.isInternet(this)) {
                showToast(getString(R.string.error_image_upload))
                return
            }
            //Multiple Mode
            val images = ImagePicker.getImages(data)

            // Collects the file paths of the returned images. Only the first is uploaded.
            val imagePaths: ArrayList<String> = ArrayList<String>()
            for (image in images) {
                imagePaths.add(image.path)
            }

            if (imagePaths.isNotEmpty()) {
                // Starts the upload with this activity as listener. The upload then drives the
                // progress, success and error callbacks below.
                AWSFileUtils(
                    this,
                    imagePaths.get(0),
                    this
                ).beginUpload()
            }
        }
    }

    /**
     * The uploaded URL replaces imageUrl, so the next save sends the new photo.
     */
    override fun onSuccess(imgUrl: String) {
        this.imageUrl = imgUrl
        loadCircularImage(imgUrl, imageViewMilestonePic)
    }

    override fun onError(errorMsg: String) {
        showToast(errorMsg)
    }

    override fun showProgressDialog() {
        showLoader()
    }

    override fun hideProgressDialog() {
        dismissLoader()
    }


    /**
     * Saving needs the switch on and a chosen date. The select_date text is what
     * onClearButtonClick leaves, so a cleared form cannot be saved until a date is set again.
     */
    fun onSaveButtonClick(view: View) {
        milestoneSwitch =
            switchMilestone.isChecked

        if (!milestoneSwitch) {
            showToast(getString(R.string.error_switch_milestone))
            return
        }

        if (textViewMilestoneDate.text.equals(getString(R.string.select_date))) {
            showToast(getString(R.string.error_milestone_date))
            return
        }

        // The request carries the id, name and age from the passed milestone, and the date in UTC
        // converted from milestoneDate, the switch and the current imageUrl, which may be empty.
        val milestoneRequest = MilestoneRequest(
            milestoneData.id, milestoneData.name, milestoneData.age,
            AppAndroidUtils.getUTCDateFromyyyyMMdd(milestoneDate), milestoneSwitch, imageUrl
        )

        callAddOrUpdateMilestoneApi(AddUpdateMilestoneRequest(milestoneRequest))


    }

    /**
     * Writing "0" to the fields fires both watchers, which rewrite the date text. The select_date
     * text is therefore set last, so it is what the user finally sees.
     */
    fun onClearButtonClick(view: View) {
        switchMilestone.isChecked = false
        editTextMonths.setText("0")
        editTextYears.setText("0")
        textViewMilestoneDate.text = getString(R.string.select_date)
    }

    private fun callAddOrUpdateMilestoneApi(addUpdateMilestoneRequest: AddUpdateMilestoneRequest) {
        // Without network the save stops before the loader is shown.
        if (!NetworkUtilities.isInternet(this)) {
            showToast(getString(R.string.hint_networkError))
            return
        }

        showLoader()

        val userId = SharedPreferenceManager.getUserId(this)

        // A milestone with no child_id is added, and one that already has a child_id is edited.
        // Both calls need milestone_id to be non-null.
        if (milestoneData.child_id.isNullOrEmpty()) {
            milestoneApi = RetrofitApiClient.createService(
                ApiInterface::class.java
            ).callAddMilestone(
                userId,
                MedicalHistoryActivity.selectedChild.id ?: "",
                addUpdateMilestoneRequest,
                addUpdateMilestoneRequest.milestone?.milestone_id!!
            )
        } else {
            milestoneApi = RetrofitApiClient.createService(
                ApiInterface::class.java
            ).callEditMilestone(
                userId,
                MedicalHistoryActivity.selectedChild.id ?: "",
                addUpdateMilestoneRequest.milestone!!.milestone_id!!,
                addUpdateMilestoneRequest
            )
        }
        // The request runs on the IO scheduler and the result is handled on the main thread, where
        // it touches the views.
        disposableAddUpdateMilestone = milestoneApi.observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeOn(Schedulers.io()).subscribe(Consumer {
            // On success the flag is set before onBackPressed, so the screen finishes with
            // RESULT_OK.
            if (it.isSuccessful) {
                isDataChanged = true
                showToast(it.body()?.message)
                onBackPressed()
            } else if (it.code() == 401) {
                handleAuthorizationFailed()
            } else {
                val error = ErrorUtils.parseError(it)
                showToast(error.message)
            }
            // The loader is dismissed on each path of the result, including after onBackPressed
            // has started finishing.
            dismissLoader()
        }, Consumer {
            // Transport or parsing failures show a generic server error.
            showToast(getString(R.string.error_server_error_message))
            dismissLoader()
        })
    }

    /**
     * Removing a photo needs one to exist, and the user must confirm it first.
     */
    fun onDeletePhotoButtonClick(view: View) {
        if (TextUtils.isEmpty(imageUrl)) {
            showToast(getString(R.string.error_no_image))
            return
        }

        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(getString(R.string.milestones))
        alertDialog.setMessage(getString(R.string.popup_msg_delete_image))
        // Yes only clears imageUrl and shows the add-image icon. The change reaches the server
        // with the next save.
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
            DialogInterface.OnClickListener { dialogInterface, i ->
                imageUrl = ""
                imageViewMilestonePic.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.icon_add_image)
                )
            })

        alertDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
            DialogInterface.OnClickListener { dialogInterface, i ->
                alertDialog.dismiss()
            })

        alertDialog.show()
    }


    override fun onStop() {
        super.onStop()
        // Dropping the subscription stops a late response from showing toasts or finishing the
        // screen. The loader is also closed.
        disposableAddUpdateMilestone?.dispose()
        dismissLoader()
    }

    /**
     * After a successful save the caller receives RESULT_OK. Otherwise the default back handling
     * applies.
     */
    override fun onBackPressed() {
        if (isDataChanged) {
            setResult(RESULT_OK)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        private const val ARG_MILESTONE = "ARG_MILESTONE"
        /**
         * Builds the launch Intent with the milestone under ARG_MILESTONE, which setUpDataWithView
         * reads back.
         */
        fun getIntent(activity: Activity, milestone: MilestoneData): Intent {
            val intent = Intent(activity, AddUpdateMilestoneActivity::class.java)
            intent.putExtra(ARG_MILESTONE, milestone)
            return intent
        }
    }
}
