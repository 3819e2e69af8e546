/*
 * Collects sign-up details, checks them in a fixed order and posts an account-creation request,
 * then opens OTP verification for the same mobile number. On create, it fills the mobile field
 * from the launching intent and fetches a language list into a spinner whose first entry is a
 * hint. The chosen birth date is kept in dateOfBirth as yyyy-MM-dd. An optional profile photo goes
 * through a storage permission, the image picker (request code 111) and an upload whose callback
 * stores the URL in imageUrl, which is sent with the request. Both network subscriptions are
 * disposed in onStop, and onRestart fetches languages again if none were stored.
 */
package com.soldarel.connect.activity.authentication

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.DatePicker

import com.soldarel.connect.R
import com.soldarel.connect.aws.AWSFileUtils
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.imagepicker.model.Config
import com.soldarel.connect.imagepicker.ui.imagepicker.ImagePicker
import com.soldarel.connect.model.user.CreateAccountRequest
import com.soldarel.connect.model.user.User
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.AppSignatureHelper
import com.soldarel.connect.util.NetworkUtilities

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.HttpURLConnection
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_create_account.*

import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements the permission callbacks and the upload listener, so EasyPermissions and AWSFileUtils
 * report back to this activity.
 */
class CreateAccountActivity : BaseActivity(), EasyPermissions.PermissionCallbacks,
    AWSFileUtils.OnAwsImageUploadListener {

    private var disposableLanguages: Disposable? = null
    private var disposableCreateAccount: Disposable? = null
    /**
     * Maps language names from the response to their values; only the keys reach the spinner, and
     * onRestart uses emptiness to decide whether to fetch again.
     */
    private val availableLanguages: HashMap<String, String> = HashMap()
    /**
     * Stays empty until an upload reports success, so an account created before that is sent with
     * an empty image URL.
     */
    private var imageUrl: String = ""
    /**
     * Holds either the select-date hint text, used as a "not chosen" marker, or a yyyy-MM-dd date;
     * registration compares it with the hint.
     */
    private var dateOfBirth = ""
    val mEmailValidate =
        "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z\u200c\u200b]{2,4})$"

    companion object {
        private const val ARG_MOBILE_NO = "ARG_MOBILE_NO"

        /**
         * The mobile number put here is read back in setUpDataWithView to prefill the mobile
         * field.
         */
        fun getIntent(activity: Activity, mobileNumber: String): Intent {
            return Intent(activity, CreateAccountActivity::class.java).apply {
                putExtra(
                    ARG_MOBILE_NO, mobileNumber
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)

        val activityTitle = getString(R.string.create_an_account)
        setUpActivityToolBar(activityTitle)

        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        val appSignatureHelper = AppSignatureHelper(applicationContext)
        appSignatureHelper.appSignatures

        // Starts with no gender selected; registration refuses to continue until one radio button
        // is checked.
        radioGroupGender?.clearCheck()

        callAvailableLanguagesApi()
        editTextMobileNo?.setText(intent.getStringExtra(ARG_MOBILE_NO))

        dateOfBirth = getString(R.string.select_date_of_birth)

        textViewDob.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                AppAndroidUtils.hideKeyboard(this@CreateAccountActivity)

                // With no earlier choice, the picker opens on today's date.
                val c = Calendar.getInstance()
                var mYear = c.get(Calendar.YEAR)
                var mMonth = c.get(Calendar.MONTH)
                var mDay = c.get(Calendar.DAY_OF_MONTH)

                // Start the picker at the previously chosen date (stored as yyyy-MM-dd)
                if (dateOfBirth?.length?.plus(0)!! > 0 && dateOfBirth != getString(R.string.select_date_of_birth)) {
                    // For "1990-07-15" this gives year 1990, month 6 and day 15; the month is
                    // reduced by one because DatePickerDialog months are zero-based.
                    mYear = dateOfBirth?.split("-")?.get(0)?.toInt()!!
                    mMonth = dateOfBirth?.split("-")?.get(1)?.toInt()!! - 1
                    mDay = dateOfBirth?.split("-")?.get(2)?.toInt()!!
                }

                with(
                    DatePickerDialog(
                        this@CreateAccountActivity,
                        object : DatePickerDialog.OnDateSetListener {
                            override fun onDateSet(
                                view: DatePicker?,
                                year: Int,
                                monthOfYear: Int,
                                dayOfMonth: Int
                            ) {
                                // monthOfYear is zero-based, so values below 9 are months 1 to 9
                                // and need a leading zero: 6 gives "07", 9 gives "10".
                                val monthString = (if (monthOfYear < 9) "0${monthOfYear + 1}"
                                else (monthOfYear + 1).toString())
                                val dayString =
                                    (if (dayOfMonth < 10) "0${dayOfMonth}" else dayOfMonth.toString())

                                // The field shows dd/MM/yyyy while dateOfBirth keeps yyyy-MM-dd,
                                // e.g. "15/07/1990" and "1990-07-15".
                                textViewDob?.text = "$dayString/$monthString/$year"

                                dateOfBirth = "$year-$monthString-$dayString"

                            }

                        }, mYear, mMonth, mDay
                    )
                ) {
                    // Capping the picker at now rules out future birth dates.
                    datePicker.maxDate = Calendar.getInstance().timeInMillis
                    show()
                }
            }
        })
    }

    /**
     * Without a connection it returns before showing the loader and leaves availableLanguages
     * empty, so onRestart will try again. Results are observed on the main thread because the
     * callbacks update views.
     */
    private fun callAvailableLanguagesApi() {
        if (!NetworkUtilities.isInternet(this@CreateAccountActivity)) {
            showToast(getString(R.string.hint_networkError))
            return
        }
        showLoader()
        disposableLanguages = RetrofitApiClient.createService(ApiInterface::class.java)
            .callAvailableLanguages("available_languages")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    if (it.isSuccessful) {
                        // Clearing first makes a repeated fetch replace the old list rather than
                        // merge with it.
                        availableLanguages?.clear()
                        val languagesList = ArrayList<String>()
                        languagesList.addAll(it.body()?.available_languages?.keys!!)
                        availableLanguages?.putAll(it.body()?.available_languages!!)

                        setLanguagesToSpinner(languagesList)

                    } else if (it.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        handleAuthorizationFailed()
                    } else {
                        val error = ErrorUtils.parseError(it)
                        showToast(error.message)
                    }
                    // The loader is dismissed after every success-callback branch, and the error
                    // callback dismisses it too.
                    dismissLoader()
                },
                {
                    showToast(getString(R.string.error_server_error_message))
                    dismissLoader()

                }
            )
    }

    /**
     * Sorts names alphabetically and then inserts the hint at index 0, so the hint always stays
     * first.
     */
    private fun setLanguagesToSpinner(languagesList: MutableList<String>) {
        languagesList?.sort()
        languagesList?.add(0, getString(R.string.select_language))
        val dataAdapter = object : ArrayAdapter<String>(
            this@CreateAccountActivity,
            android.R.layout.simple_spinner_item,
            languagesList
        ) {
            // The first entry is the "select language" hint; keep it out of the drop-down
            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val view = super.getDropDownView(position, convertView, parent)
                // Hiding row 0 keeps the hint out of the drop-down, though the closed spinner can
                // still show it as the selection.
                if (position == 0) view.visibility = View.GONE
                else view.visibility = View.VISIBLE
                return view
            }
        }
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinnerLanguage?.adapter = dataAdapter
        // Preselects position 3, the third language in sorted order, because position 0 is the
        // hint.
        spinnerLanguage?.setSelection(3)

    }

    /**
     * Requires network access like the language fetch. The yyyy-MM-dd date is converted with
     * AppAndroidUtils.getUTCDateFromyyyyMMdd before it goes into User.
     */
    private fun callCreateAccountApi(
        name: String,
        mobileNumber: String,
        email: String,
        languageCode: String,
        imageUrl: String,
        gender: String,
        dateOfBirth: String,
        hashkey: String
    ) {
        if (!NetworkUtilities.isInternet(this@CreateAccountActivity)) {
            showToast(getString(R.string.hint_networkError))
            return
        }

        val createAccountRequest = CreateAccountRequest(
            User(
                name,
                mobileNumber,
                languageCode,
                imageUrl,
                email,
                gender,
                AppAndroidUtils.getUTCDateFromyyyyMMdd(dateOfBirth),
                91
            ),
            hashkey
        )
        showLoader()

        disposableCreateAccount = RetrofitApiClient.createService(ApiInterface::class.java)
            .callCreateAccount(createAccountRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    if (it.isSuccessful) {
                        showToast(it.body()?.message)
                        // On success the mobile number and the OTP from the response body are
                        // handed to the verification screen.
                        openOtpVerificationActivity(mobileNumber, it.body()?.otp)

                    } else if (it.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        handleAuthorizationFailed()
                    } else {
                        val error = ErrorUtils.parseError(it)
                        showToast(error.message)
                    }
                    dismissLoader()
                },
                {
                    showToast(getString(R.string.error_server_error_message))
                    dismissLoader()
                }
            )

    }

    /**
     * Checks run in this order, and the first failure shows a toast and returns: non-blank name,
     * mobile of exactly 10 characters after trimming, a matching email only if one was typed, a
     * language other than the hint, a checked gender, then a chosen date. A blank email skips the
     * regex.
     */
    fun onRegisterButtonClick(view: View) {
        if (TextUtils.isEmpty(editTextName?.text.toString().trim())) {
            showToast(getString(R.string.error_name))
            return
        } else if (editTextMobileNo?.text.toString().trim().length != 10) {
            showToast(getString(R.string.error_invaild_mobile_no))
            return
        } else if (!TextUtils.isEmpty(editTextEmail?.text.toString().trim())) {
            if (!editTextEmail?.text.toString().trim().matches(mEmailValidate.toRegex())) {
                showToast(getString(R.string.error_valid_email))
                return
            }
        }
        if (spinnerLanguage?.selectedItem?.toString() == getString(R.string.select_language)) {
            showToast(getString(R.string.error_select_language))
            return
        } else if (!radioMale?.isChecked!! && !radioFemale?.isChecked!!) {
            showToast(getString(R.string.error_valid_gender))
            return
        }

        // The checked id is compared with radioMale from the cuddles.care R class; any other
        // checked id counts as female, and the earlier check guarantees one of the two is checked.
        val gender =
            if (radioGroupGender?.checkedRadioButtonId == com.soldarel.connect.cuddles.care.R.id.radioMale) getString(R.string.male) else getString(
                R.string.female
            )

        if (dateOfBirth == getString(R.string.select_date_of_birth)) {
            showToast(getString(R.string.error_dob))
            return
        }

        // The first app signature is sent as the request's hashkey.
        val appSignatureHelper = AppSignatureHelper(this@CreateAccountActivity)
        val appSignatures = appSignatureHelper.appSignatures

        callCreateAccountApi(
            editTextName?.text?.trim().toString(),
            editTextMobileNo?.text?.trim().toString(),
            editTextEmail?.text?.trim().toString(),
            getLanguageCode(spinnerLanguage?.selectedItem.toString()),
            imageUrl,
            gender,
            dateOfBirth, appSignatures[0]
        )

    }

    /**
     * Maps the displayed name to a locale code from a fixed table, so it does not use the values
     * in availableLanguages; any unlisted name, the hint included, falls back to "en".
     */
    private fun getLanguageCode(language: String): String {
        return when (language) {
            "English" -> "en"
            "Hindi" -> "hi-IN"
            "Gujarati" -> "gu-IN"
            "Punjabi" -> "pa-IN"
            "Bengali" -> "bn-IN"
            "Assamese" -> "as-IN"
            "Oriya" -> "or-IN"
            "Kannada" -> "kn-IN"
            "Telugu" -> "te-IN"
            "Malayalam" -> "ml-IN"
            "Tamil" -> "ta-IN"
            "Marathi" -> "mr-IN"
            else -> "en"
        }
    }

    fun onProfilePicImageViewClick(view: View) {
        selectImage()
    }

    /**
     * With the storage permission granted it opens the picker for one image under request code
     * 111. Otherwise it asks for the permission with code 112, and onPermissionsGranted calls this
     * method again.
     */
    private fun selectImage() {
        val perms = arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *perms)) {
            ImagePicker.with(this)
                .setFolderMode(true)
                .setFolderTitle("Album")
                .setRootDirectoryName(Config.ROOT_DIR_DCIM)
                .setDirectoryName("Profile Photo")
                .setMultipleMode(true)
                .setShowNumberIndicator(true)
                .setMaxSize(1)
                .setLimitMessage("You can not select multiple images")
                .setRequestCode(111)
                .start()
        } else {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.msg_runtime_permission),
                112,
                *perms
            )
        }
    }

    /**
     * Denial does nothing; tapping the profile image asks again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {

    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        selectImage()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {

            // 111 is the request code given to the image picker in selectImage.
            if (requestCode == 111) {
                // The upload needs network access, so without it the picked image is dropped and a
                // toast is shown.
                if (!NetworkUtilities.isInternet(this@CreateAccountActivity)) {
                    showToast(getString(R.string.error_image_upload))
                    return
                }
                val stringArrayList = ArrayList<String>()
                for (image in ImagePicker.getImages(data)) {
                    stringArrayList.add(image.path)
                }
                // Only the first path is uploaded, in line with the picker's limit of one image.
                if (stringArrayList.isNotEmpty()) {
                    AWSFileUtils(
                        this@CreateAccountActivity,
                        stringArrayList[0],
                        this@CreateAccountActivity
                    ).beginUpload()
                }

            }

        }

    }

    /**
     * Stores the uploaded URL for the later create-account request and shows it in the circular
     * profile view.
     */
    override fun onSuccess(imgUrl: String) {
        this@CreateAccountActivity.imageUrl = imgUrl
        loadCircularImage(imgUrl, imageViewProfilePic)
    }

    override fun onError(errorMsg: String) {
        showToast(errorMsg)
    }

    /**
     * Also passes the yyyy-MM-dd birth date and a true flag to the verification screen.
     */
    private fun openOtpVerificationActivity(mobileNumber: String, otp: String?) {
        startActivity(
            OtpVerificationActivity.getIntent(
                this,
                mobileNumber,
                otp,
                dateOfBirth,
                true
            )
        )
        startFwdAnimation(this)
    }

    /**
     * These progress overrides route to the same loader that the API calls use.
     */
    override fun showProgressDialog() {
        showLoader()
    }

    override fun hideProgressDialog() {
        dismissLoader()
    }

    /**
     * A disposed request never reaches its callbacks, so the loader is dismissed here, or it could
     * stay on screen.
     */
    override fun onStop() {
        super.onStop()
        disposableLanguages?.dispose()
        disposableCreateAccount?.dispose()
        dismissLoader()
    }

    override fun onRestart() {
        super.onRestart()
        // The language list is asked for again when onStop cut its request off before it answered.
        if (availableLanguages.isEmpty()) callAvailableLanguagesApi()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The slide-down transition is applied after super finishes the activity.
        overridePendingTransition(R.anim.slide_down, R.anim.slide_down_info)
    }

}
