/*
 * Verifies a phone number with a four-box one-time code, which can be filled from the launching
 * intent, from an SMS caught by the retriever receiver, or from a resend response. The joined code
 * is posted together with the device id and the push token. A successful sign-in stores the login
 * flag, user info, API key and auth token, and then opens MainActivity in a cleared task. When the
 * user arrives from account creation, a "Self" patient is added first. The SMS receiver is
 * registered during setup and unregistered before verifying, when a code arrives and in onStop,
 * and both network subscriptions are disposed in onStop.
 */
package com.soldarel.connect.activity.authentication

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import com.soldarel.connect.R
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.base.App
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.dashboard.AddPatientRequest
import com.soldarel.connect.model.dashboard.Child
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.model.user.Session
import com.soldarel.connect.model.user.SignInOtpRequest
import com.soldarel.connect.model.user.SignInOtpResponse
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.receiver.MySMSBroadcastReceiver
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.AppSignatureHelper
import com.soldarel.connect.util.NetworkUtilities
import com.soldarel.connect.util.SharedPreferenceManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_otp_verification.*

class OtpVerificationActivity : BaseActivity(), MySMSBroadcastReceiver.OTPReceiveListener {


    // Shown in the description and sent to both the verify call and the resend call. It comes from
    // getStringExtra, so it is null if the extra was never put.
    private var mobileNumber: String? = ""
    // The code handed over by the caller. It is used only for prefilling, and only when it is
    // exactly four characters long.
    private var otp: String? = ""
    private var loginAuth: FirebaseAuth? = null
    // Both handles are kept so that onStop can dispose in-flight requests and no result is
    // delivered to a stopped screen.
    private var disposableVerifyOtp: Disposable? = null
    private var disposableResendOtp: Disposable? = null
    // One instance is held so that the same object registered in setup is the one later
    // unregistered.
    private val smsBroadcast = MySMSBroadcastReceiver()
    // Decides whether addAdminAsPatient posts a patient record before the dashboard opens.
    private var isFromCreateAccount: Boolean = false
    // Converted by getUTCDateFromyyyyMMdd for that patient record; null is replaced by an empty
    // string there.
    private var dateOfBirth: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_verification)
        setUpActivityToolBar(getString(R.string.verify_otp))
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        loginAuth = FirebaseAuth.getInstance()
        AppSignatureHelper(applicationContext).getAppSignatures()
        // The retriever must be started, and the callback set with initOTPListener, before
        // registering, so that an SMS_RETRIEVED_ACTION broadcast finds a listener in place.
        startSMSListener()
        smsBroadcast.initOTPListener(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
        registerReceiver(smsBroadcast, intentFilter)

        // These keys are the companion constants written by getIntent.
        mobileNumber = intent.getStringExtra(ARG_MOBILE_NO)
        otp = intent.getStringExtra(ARG_OTP)
        isFromCreateAccount = intent.getBooleanExtra(ARG_IS_FROM, false)
        dateOfBirth = intent.getStringExtra(ARG_DOB)

        // Prefilling is skipped for a null, empty or non-four-character code, leaving the boxes
        // empty.
        if (!otp.isNullOrEmpty()) {
            if (otp!!.length == 4) {
                this.otp?.substring(0)?.also { editTextOne.setText(it) }
                this.otp?.substring(1)?.also { editTextTwo.setText(it) }
                this.otp?.substring(2)?.also { editTextThree.setText(it) }
                this.otp?.substring(3)?.also { editTextFour.setText(it) }
            }
        }

        // Goes back through onBackPressed, so the back animation also plays.
        textViewChangeNumber?.setOnClickListener {
            onBackPressed()
        }
        textViewDesc.text =
                "We have sent you an SMS on " + mobileNumber + " with verification code."

        // Focus chaining: filling box one moves focus to box two. Box one has no backward step
        // because no box precedes it.
        editTextOne.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (s.length > 0) {
                    editTextTwo.requestFocus()
                }
            }

        })

        // Boxes two and three step forward when filled and back when cleared; for example,
        // deleting the character in box three moves focus to box two.
        editTextTwo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (s.length > 0) {
                    editTextThree.requestFocus()
                } else {
                    editTextOne.requestFocus()
                }
            }
        })

        editTextThree.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (s.length > 0) {
                    editTextFour.requestFocus()
                } else {
                    editTextTwo.requestFocus()
                }
            }
        })

        // The last box hides the keyboard instead of moving on, and clearing it returns focus to
        // box three. Nothing here starts verification; that waits for the button or an auto-read
        // SMS.
        editTextFour.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (s.length > 0) {
                    AppAndroidUtils.hideKeyboard(this@OtpVerificationActivity)
                } else {
                    editTextThree.requestFocus()
                }
            }
        })

        // Resend reuses the login call, whose response may carry a code that is written into the
        // boxes.
        buttonResendOtp?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this@OtpVerificationActivity)
            callLoginApi(mobileNumber)
        }

        buttonVerifyOtp.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this@OtpVerificationActivity)
            validatedEnterData()
        }

    }

    // Checks the boxes in order and reports only the first problem. All four empty gives the
    // generic message; otherwise the first empty box gets focus and the invalid-code message. For
    // example, with "1", "", "3", "" focus goes to box two.
    private fun validatedEnterData() {

        val otpDigitOne = editTextOne.text.toString()
        val otpDigitTwo = editTextTwo.text.toString()
        val otpDigitThree = editTextThree.text.toString()
        val otpDigitFour = editTextFour.text.toString()
        if (otpDigitOne.isEmpty() && otpDigitTwo.isEmpty() && otpDigitThree.isEmpty() && otpDigitFour.isEmpty()) {
            AppAndroidUtils.showLongToastMessage(getString(R.string.error_otp_number))
        } else if (otpDigitOne.isEmpty()) {
            AppAndroidUtils.showLongToastMessage(getString(R.string.error_valid_otp_number))
            editTextOne?.requestFocus()
        } else if (otpDigitTwo.isEmpty()) {
            AppAndroidUtils.showLongToastMessage(getString(R.string.error_valid_otp_number))
            editTextTwo?.requestFocus()
        } else if (otpDigitThree.isEmpty()) {
            AppAndroidUtils.showLongToastMessage(getString(R.string.error_valid_otp_number))
            editTextThree?.requestFocus()
        } else if (otpDigitFour.isEmpty()) {
            AppAndroidUtils.showLongToastMessage(getString(R.string.error_valid_otp_number))
            editTextFour?.requestFocus()
        } else {
            val enteredOtp = otpDigitOne + otpDigitTwo + otpDigitThree + otpDigitFour
            // Verification waits for the Firebase instance id. If that task fails, the fixed text
            // "Token is not received" is sent as the token, and a missing token becomes an empty
            // string.
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener<InstanceIdResult> { task ->

                val token: String = if (!task.isSuccessful) {
                    "Token is not received"
                } else task.result?.token ?: ""
                val androidDeviceId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
                // The !! throws if the mobile number extra was absent.
                callVerifyOtpApi(mobileNumber!!, enteredOtp, androidDeviceId, token)
            })

        }
    }

    // The receiver is unregistered first, so an SMS arriving during the request cannot call
    // onOTPReceived and start a second verification.
    private fun callVerifyOtpApi(mobileNumber: String, otp: String, deviceId: String, notificationToken: String) {
        unregisterBroadcastReceiver()
        if (NetworkUtilities.isInternet(this)) {
            showLoader()
            val requestData = SignInOtpRequest(Session(mobileNumber, otp, deviceId, notificationToken))
            // The request runs on the IO scheduler and its result is handled on the main thread.
            // On success the loader stays visible until openDashboardActivity dismisses it. A 401
            // is shown as an invalid code, and any other error body is parsed by ErrorUtils.
            disposableVerifyOtp = RetrofitApiClient.createService(ApiInterface::class.java)
                    .callVerifyOtp(requestData)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()).subscribe(
                            { response ->
                                if (response.isSuccessful) {
                                    val body = response.body()
                                    openHomeScreenActivity(body)
                                } else if (response.code() == 401) {
                                    dismissLoader()
                                    showAPIErrorDialog(getString(R.string.hint_invaild_otp))
                                } else {
                                    dismissLoader()
                                    val error = ErrorUtils.parseError(response)
                                    showAPIErrorDialog(error.message)
                                }
                            },
                            { e ->
                                dismissLoader()
                                showErrorDialog()

                            }
                    )
        } else {
            // With no connection no request is made, and because the receiver is already
            // unregistered, auto-read does not resume on this screen.
            showNoInternetDialog()
        }
    }

    // unregisterReceiver throws a RuntimeException for a receiver that is not registered. Since
    // this runs from verify, from onOTPReceived and from onStop, any repeat call is caught and
    // only logged.
    private fun unregisterBroadcastReceiver() {
        try {
            unregisterReceiver(smsBroadcast)
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }

    }

    // Login state, user info and the App key and token are stored before the add-patient request
    // is made. A null body, data, api_key or auth_token throws through the !! operators.
    private fun openHomeScreenActivity(response: SignInOtpResponse?) {
        SharedPreferenceManager.setUserLoginFlag(this, true)
        val data = response?.data!!
        SharedPreferenceManager.setUserInfo(this, data)
        App.setApiKey(data.api_key!!)
        App.setAuthToken(data.auth_token!!)
        addAdminAsPatient(data)
    }

    // Only the create-account path posts a patient built from the stored user data with the
    // relation "Self". Every outcome except a 401 opens the dashboard, so a failed add does not
    // block entry; a 401 goes to handleAuthorizationFailed.
    private fun addAdminAsPatient(data: Data) {
        if (isFromCreateAccount) {
            val child = Child(AppAndroidUtils.getUTCDateFromyyyyMMdd(dateOfBirth
                    ?: ""), data.gender, data.name, data.profile_image, "Self", data.mobile)
            val requestDataAddPatient = AddPatientRequest(child)
            RetrofitApiClient.createService(ApiInterface::class.java)
                    .callAddPatient(SharedPreferenceManager.getUserId(this), requestDataAddPatient).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()).subscribe(
                            { response ->
                                if (response.isSuccessful) {
                                    openDashboardActivity()
                                } else if (response.code() == 401) {
                                    handleAuthorizationFailed()
                                } else {
                                    openDashboardActivity()
                                }
                                dismissLoader()
                            },
                            { e ->
                                dismissLoader()
                                openDashboardActivity()
                            }
                    )
        } else {
            dismissLoader()
            openDashboardActivity()
        }
    }

    // The first app signature hash is sent along with the number. The SMS Retriever delivers only
    // messages that carry this app's hash, so a resent code can still be read automatically.
    private fun callLoginApi(mobileNumber: String?) {
        val hashCodeList = AppSignatureHelper(this).getAppSignatures()
        if (NetworkUtilities.isInternet(this)) {
            showLoader()
            disposableResendOtp = RetrofitApiClient.createService(ApiInterface::class.java)
                    .callLogin(mobileNumber, hashCodeList.get(0))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()).subscribe(
                            { response ->
                                if (response.isSuccessful) {
                                    showToast(response.body()?.message)
                                    val receivedOtp = response.body()?.otp
                                    if (!receivedOtp.isNullOrEmpty()) {
                                        receivedOtp.substring(0).also { editTextOne.setText(it) }
                                        receivedOtp.substring(1).also { editTextTwo.setText(it) }
                                        receivedOtp.substring(2).also { editTextThree.setText(it) }
                                        receivedOtp.substring(3).also { editTextFour.setText(it) }
                                    }
                                } else if (response.code() == 401) {
                                    // On a 401 the message is read from the response body, not
                                    // through ErrorUtils.
                                    showAPIErrorDialog(response.body()?.message)
                                } else {
                                    val error = ErrorUtils.parseError(response)
                                    showAPIErrorDialog(error.message)
                                }
                                // The loader is dismissed after every response branch, success
                                // included.
                                dismissLoader()
                            },
                            { e ->
                                dismissLoader()
                                showErrorDialog()

                            }
                    )
        } else {
            showNoInternetDialog()
        }
    }

    // NEW_TASK together with CLEAR_TASK removes this screen and the earlier screens in its task,
    // so Back from MainActivity does not return here.
    private fun openDashboardActivity() {
        dismissLoader()
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        startFwdAnimation(this)
    }

    // Disposal drops any verify or resend result that arrives after the screen stops, and the
    // receiver is released even if no code came in.
    override fun onStop() {
        unregisterBroadcastReceiver()
        disposableVerifyOtp?.dispose()
        disposableResendOtp?.dispose()
        dismissLoader()
        super.onStop()

    }

    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }

    // Called by the receiver. Unregistering first means a second SMS is ignored. Verification
    // starts on its own only when the network is available; otherwise the user must press the
    // button. A code shorter than four characters makes substring throw, and that exception is
    // caught and logged.
    override fun onOTPReceived(otp: String) {

        try {
            unregisterBroadcastReceiver()
            otp.substring(0).also { editTextOne.setText(it) }
            otp.substring(1).also { editTextTwo.setText(it) }
            otp.substring(2).also { editTextThree.setText(it) }
            otp.substring(3).also { editTextFour.setText(it) }

            if (AppAndroidUtils.isNetWorkAvailable()) {
                validatedEnterData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Starts the SMS retriever; the start result is ignored
    private fun startSMSListener() {
        SmsRetriever.getClient(this).startSmsRetriever()
                .addOnSuccessListener {

                }
                .addOnFailureListener {

                }
    }

    // Static Methods
    companion object {


        /**
         * These keys are shared by getIntent, which writes them, and setUpDataWithView, which
         * reads them.
         */
        private const val ARG_MOBILE_NO = "ARG_MOBILE_NO"
        private const val ARG_OTP = "ARG_OTP"
        private const val ARG_IS_FROM = "ARG_IS_FROM"
        private const val ARG_DOB = "ARG_DOB"

        /**
         * A null code is stored as an empty string, so the prefill check skips it.
         */
        fun getIntent(activity: Activity, mobileNumber: String, otp: String?, dateOfBirth: String, isFromCreateAccount: Boolean): Intent {
            val intent = Intent(activity, OtpVerificationActivity::class.java)
            intent.putExtra(ARG_MOBILE_NO, mobileNumber)
            intent.putExtra(ARG_OTP, otp ?: "")
            intent.putExtra(ARG_IS_FROM, isFromCreateAccount)
            intent.putExtra(ARG_DOB, dateOfBirth)
            return intent
        }
    }
}
