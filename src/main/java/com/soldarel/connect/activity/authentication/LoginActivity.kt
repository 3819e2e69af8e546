/*
 * Collects a mobile number and requests a one-time password for it. On start it builds a
 * Credentials API client and, 300 ms later, opens the system phone-number hint picker; the picked
 * number fills the input field in onActivityResult. The request button checks the length, then
 * callLoginApi sends the login call off the main thread and routes the response. A successful
 * response opens OTP verification, a 401 opens account creation, and any other error shows a
 * toast. The subscription is held in disposableLogin so onStop can cancel it.
 */
package com.soldarel.connect.activity.authentication

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.network.APIError
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppSignatureHelper
import com.soldarel.connect.util.NetworkUtilities
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.api.GoogleApiClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {
    private var disposableLogin: Disposable? = null
    private var mCredentialsApiClient: GoogleApiClient? = null
    // Request code that onActivityResult matches to recognise the hint picker's result.
    private val RC_HINT = 0x0002

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setUpActivityToolBar("")
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        mCredentialsApiClient = GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build()

        AppSignatureHelper(applicationContext).appSignatures

        // Runs requestHint 300 ms later on the main thread; requestHint relies on
        // mCredentialsApiClient, which is built just above.
        Handler().postDelayed({ requestHint() }, 300)
    }

    fun onRequestOtpButtonClick(view: View) {
        // Length is counted after trimming surrounding spaces, so any ten remaining characters
        // pass this check, digits or not.
        if (editTextMobileNo.text.toString().trim().length != 10) {
            showToast(getString(R.string.error_invaild_mobile_no))
        } else {
            callLoginApi(editTextMobileNo.text.toString().trim())
        }
    }

    private fun requestHint() {
        val hintRequest = HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build()

        val intent = Auth.CredentialsApi.getHintPickerIntent(mCredentialsApiClient, hintRequest)
        try {
            // The picked credential comes back through onActivityResult under RC_HINT; if the
            // picker cannot start, the error is only logged.
            startIntentSenderForResult(intent.intentSender, RC_HINT, null, 0, 0, 0)
        } catch (e: Exception) {
            Log.e("Error In getting Msg", e.message!!)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_HINT && resultCode == Activity.RESULT_OK) {
            val credential = data!!.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
            // Drops the first three characters of the credential id, so a 13-character id leaves
            // the 10 characters that the button check expects.
            editTextMobileNo.setText(credential.id.substring(3))
        }
    }

    private fun callLoginApi(mobileNumber: String) {
        // Only the first signature is sent with the number, so index 0 needs at least one
        // signature to exist.
        val appSignature = AppSignatureHelper(this).appSignatures
        if (!NetworkUtilities.isInternet(this)) {
            showToast(getString(R.string.hint_networkError))
        } else {
            showLoader()

            // subscribeOn(io) runs the request on an IO thread, and observeOn(mainThread) delivers
            // results on the main thread, so the callbacks may show toasts and start activities.
            disposableLogin = RetrofitApiClient.createService(ApiInterface::class.java).callLogin(mobileNumber, appSignature[0])
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ commonResponse ->

                        if (commonResponse.isSuccessful) {
                            showToast(commonResponse.body()?.message)
                            if (!TextUtils.isEmpty(commonResponse.body()?.otp)) {
                                openOtpVerificationActivity(mobileNumber, commonResponse.body()?.otp)
                            } else {
                                openOtpVerificationActivity(mobileNumber, commonResponse.body()?.otp)
                            }
                        } else {
                            // A 401 is handled as an unregistered number and leads to account
                            // creation instead of an error toast.
                            if (commonResponse.code() == 401) {
                                openCreateAccountActivity(mobileNumber)
                            } else {
                                val error: APIError = ErrorUtils.parseError(commonResponse)
                                showToast(error.message)
                            }
                        }
                        dismissLoader()
                    }, {
                        // Network and parsing failures arrive here, not as an unsuccessful
                        // response; the loader is dismissed on both paths.
                        showToast(getString(R.string.error_server_error_message))
                        dismissLoader()
                    })
        }
    }

    private fun openOtpVerificationActivity(mobileNumber: String, otp: String?) {
        startActivity(OtpVerificationActivity.getIntent(this@LoginActivity, mobileNumber, otp, "", false))
        startFwdAnimation(this@LoginActivity)
    }

    private fun openCreateAccountActivity(mobileNumber: String) {
        startActivity(CreateAccountActivity.getIntent(this@LoginActivity, mobileNumber))
        overridePendingTransition(R.anim.slide_up_info, R.anim.slide_up)
    }

    override fun onStop() {
        super.onStop()
        // Cancelling the call stops its callbacks from opening screens or showing toasts after the
        // activity has stopped.
        disposableLogin?.dispose()
        dismissLoader()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        overridePendingTransition(R.anim.slide_down, R.anim.slide_down_info)
    }
}
