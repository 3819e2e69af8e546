/*
 * Lets a signed-in user move their account to a new mobile number in two steps. First, a
 * ten-character new number is checked and sent with the stored user id to request an OTP. Then a
 * four-digit OTP is checked, and a dialog lists the patients under the old and new numbers, taken
 * from the first reply. Confirming the dialog sends the OTP and new number for the update. The
 * first reply is kept in mChangeMobileResponse, so the dialog depends on the send step having
 * succeeded. On success the stored user gets the new number and the task restarts at MainActivity,
 * and onStop disposes both requests.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.CommonResponse
import com.soldarel.connect.model.dashboard.Child
import com.soldarel.connect.model.medicalHistory.GetChildInfoResponse
import com.soldarel.connect.model.user.ChangeMobile
import com.soldarel.connect.model.user.ChangeMobileResponse
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.model.user.VerifyMobile
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_change_mobile_number.*

import retrofit2.Response

class ChangeMobileNumberActivity : BaseActivity() {
    /**
     * Patient record passed in under the "MODEL" extra. Its id becomes child_id in the OTP
     * request, and an empty instance is used when the extra is absent.
     */
    private var mChildren: GetChildInfoResponse = GetChildInfoResponse()
    /**
     * Logged-in user read from shared preferences in onCreate. Its id goes into both requests, its
     * mobile fills the old-number field, and that mobile is replaced after a successful update.
     */
    private var userData: Data = Data()

    private var disposableSendOTP: Disposable? = null
    private var disposableVerifyMobile: Disposable? = null
    /**
     * Reply from the send-OTP call, kept so the confirmation dialog can list both numbers'
     * patients. Until that call succeeds it is an empty response, and the dialog then lists no
     * one.
     */
    private var mChangeMobileResponse: ChangeMobileResponse = ChangeMobileResponse()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_mobile_number)
        setUpActivityToolBar(getString(R.string.hint_change_mobile))

        userData = SharedPreferenceManager.getUserInfo(this)
        mChildren =
            intent?.getParcelableExtra<GetChildInfoResponse>("MODEL") ?: GetChildInfoResponse()
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        // The prefilled old number is read back from this field as old_mobile_no when the OTP is
        // requested.
        editTextOldMobileNo?.setText(userData.mobile)

        buttonSendOTP?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            validatedEnterData()
        }

        buttonValidateUpdate?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            validatedVerifyOTPData()
        }
    }

    /**
     * Requires an OTP of exactly four characters: empty shows the required error, and "123" shows
     * the valid-OTP error. Only then, and only with a network, does it open the confirmation
     * dialog instead of calling the API directly.
     */
    private fun validatedVerifyOTPData() {
        if (editTextOTP.text.toString().isEmpty()) {
            editTextOTP.error = "OTP is required"
            editTextOTP.requestFocus()
            return
        }
        if (editTextOTP.text.toString().length != 4) {
            editTextOTP.error = "Please enter valid OTP"
            editTextOTP.requestFocus()
            return
        }

        if (AppAndroidUtils.isNetWorkAvailable()) {
            showOldAndNewChildDialog()
        }
    }

    /**
     * Builds a non-cancelable dialog listing each patient as "name (gender)" for the old and new
     * numbers. The only way out is OK, which dismisses it and starts the update call.
     */
    private fun showOldAndNewChildDialog() {
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_old_child_new_child, null)
        val dialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)

        val alertDialog = dialogBuilder.create()

        val textViewOldMobile = dialogView.findViewById(R.id.textViewOldMobile) as TextView
        val textViewOldMobilePatient =
            dialogView.findViewById(R.id.textViewOldMobilePatient) as TextView
        val textViewNewMobile = dialogView.findViewById(R.id.textViewNewMobile) as TextView
        val textViewNewMobilePatient =
            dialogView.findViewById(R.id.textViewNewMobilePatient) as TextView
        val buttonOK = dialogView.findViewById(R.id.buttonOK) as Button

        textViewOldMobile.text = "Patients belonging to " + editTextOldMobileNo.text + " (Old Number)"
        val oldPatients = StringBuilder()

        // A missing data object or list falls back to an empty list, which leaves the patient text
        // empty.
        val oldChildren = mChangeMobileResponse.data?.old_user_children ?: ArrayList<Child>()
        for (child in oldChildren) {
            oldPatients.append(child.name)
            oldPatients.append(" (")
            oldPatients.append(child.gender)
            oldPatients.append(")")
            // Each entry ends in a break tag, so Html.fromHtml shows one patient per line; two
            // children give two lines.
            oldPatients.append("<br></br>")
        }

        textViewOldMobilePatient.text = Html.fromHtml("${oldPatients}")

        textViewNewMobile.text = "Patients belonging to " + editTextNewMobileNo.text + " (New Number)"
        val newPatients = StringBuilder()
        val newChildren = mChangeMobileResponse.data?.new_mobile_no_children ?: ArrayList<Child>()
        for (child in newChildren) {
            newPatients.append(child.name)
            newPatients.append(" (")
            newPatients.append(child.gender)
            newPatients.append(")")
            newPatients.append("<br></br>")
        }

        textViewNewMobilePatient.text = Html.fromHtml("${newPatients}")

        buttonOK.setOnClickListener {
            alertDialog.dismiss()
            AppAndroidUtils.hideKeyboard(this)
            callValidatedAndUpdateAPI()

        }

        alertDialog.show()
    }

    /**
     * Sends the OTP as an Int and the new number as a Long, along with the user id. The request
     * runs on the IO scheduler and results arrive on the main thread, so the callbacks can touch
     * views.
     */
    private fun callValidatedAndUpdateAPI() {
        showLoader()
        var mobile = VerifyMobile()
        mobile.otp = editTextOTP.text.toString().toInt()
        mobile.new_mobile_no = editTextNewMobileNo.text.toString().toLong()

        disposableVerifyMobile =
            RetrofitApiClient.createService(ApiInterface::class.java).putValidateOtpAndUpdateUser(
                userData.id, mobile
            ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer { response: Response<CommonResponse<Any>> ->
                    if (response.isSuccessful) {
                        showToastLong("Mobile Number successfully updated")
                        // The cached user gets the new number and is saved before leaving, so
                        // later reads from shared preferences see it.
                        userData.mobile = editTextNewMobileNo.text.toString()
                        SharedPreferenceManager.setUserInfo(this, userData)
                        openDashboardActivity()

                    } else {
                        // A 401 goes to the shared authorization handler; any other failure shows
                        // the message parsed from the error body.
                        if (response.code() == 401) {
                            handleAuthorizationFailed()
                        } else {
                            val apiError = ErrorUtils.parseError(response)
                            showAPIErrorDialog(apiError.message)
                        }
                    }
                    // The loader is dismissed after either response branch, and in the error
                    // consumer for transport failures.
                    dismissLoader()

                }, Consumer { error: Throwable? ->
                    dismissLoader()
                    showErrorDialog()
                })
    }

    private fun openDashboardActivity() {
        val mIntent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK discards this activity and everything below it, so pressing
        // back from the dashboard does not return to this form.
        mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(mIntent)
        startFwdAnimation(this)
    }

    /**
     * Requires a new number of exactly ten characters: empty shows the required error, and "98765"
     * shows the invalid error. With a network it then requests the OTP.
     */
    private fun validatedEnterData() {
        if (editTextNewMobileNo.text.toString().length == 0) {
            editTextNewMobileNo.error = "New Mobile Number is required"
            editTextNewMobileNo.requestFocus()
            return
        }
        if (editTextNewMobileNo.text.toString().length != 10) {
            editTextNewMobileNo.error = "Please enter valid new mobile number"
            editTextNewMobileNo.requestFocus()
            return
        }

        if (AppAndroidUtils.isNetWorkAvailable()) {
            callSendOTPAPI()
        }
    }

    private fun callSendOTPAPI() {
        showLoader()
        var mobile = ChangeMobile()
        // child_id is null when the passed record has no id.
        mobile.child_id = mChildren.id?.toInt()
        mobile.old_mobile_no = editTextOldMobileNo.text.toString()
        mobile.new_mobile_no = editTextNewMobileNo.text.toString().toLong()
        mobile.doctor_id = null

        disposableSendOTP =
            RetrofitApiClient.createService(ApiInterface::class.java).putSendOtpToPortMobileNo(
                userData.id, mobile
            ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer { response: Response<ChangeMobileResponse> ->
                    if (response.isSuccessful) {
                        showToastLong(response.body()?.message)
                        // A missing body is replaced with an empty response, so the dialog later
                        // reads empty lists.
                        mChangeMobileResponse = response.body() ?: ChangeMobileResponse()
                        // Locking the new-number field and hiding the send button keeps the number
                        // sent for update the same one the OTP was requested for. llVerify is then
                        // shown for the OTP step.
                        editTextNewMobileNo?.isEnabled = false
                        buttonSendOTP?.visibility = View.GONE
                        llVerify?.visibility = View.VISIBLE
                    } else {
                        if (response.code() == 401) {
                            handleAuthorizationFailed()
                        } else {
                            val apiError = ErrorUtils.parseError(response)
                            showAPIErrorDialog(apiError.message)
                        }

                    }
                    dismissLoader()
                }, Consumer { error: Throwable? ->
                    dismissLoader()
                    showErrorDialog()

                })
    }

    /**
     * Disposing both subscriptions stops a late response from updating views or starting
     * MainActivity once the screen is stopped.
     */
    override fun onStop() {
        super.onStop()
        disposableSendOTP?.dispose()
        disposableVerifyMobile?.dispose()
        dismissLoader()
    }

    companion object {

        /**
         * Builds the launch intent carrying the patient record under "MODEL", the same key
         * onCreate reads.
         */
        fun getIntent(activity: Activity?, children: GetChildInfoResponse): Intent {
            val mIntent = Intent(activity, ChangeMobileNumberActivity::class.java)
            mIntent.putExtra("MODEL", children)
            return mIntent
        }
    }

    /**
     * Plays the back transition after the default back handling finishes this activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }

}
