/*
 * Shows the signed-in user's profile and a menu of account rows, and logs the user out. onCreate
 * reads the cached user record and the Firebase auth instance; onActivityCreated then fills the
 * inflated views from that record and wires the rows, each of which hands a menu constant to the
 * host MainActivity. Logout goes through a confirm dialog and then a Retrofit call, whose
 * subscription is kept in disposableLogout so that onStop can cancel it.
 */
package com.soldarel.connect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.soldarel.connect.R
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager
import com.google.firebase.auth.FirebaseAuth
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_account.*

class AccountFragment : BaseFragment() {
    // Kept so onStop can dispose of a logout request still in flight; it stays null until the
    // first logout call.
    private var disposableLogout: Disposable? = null
    private var loginAuth: FirebaseAuth? = null
    // Empty placeholder until onCreate replaces it with the stored user info, so the views are
    // filled from the cached record, not from the server.
    private var userData = Data()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginAuth = FirebaseAuth.getInstance()
        userData = SharedPreferenceManager.getUserInfo(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    // Runs after onCreateView, so the synthetic view references used by the three setup calls
    // resolve against the inflated layout.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpUserProfile()
        setUpDataWithView()
        setUpViewListener()
    }

    /** Each row opens what the drawer's row of the same name opens; the edit icon opens My Account. */
    private fun setUpViewListener() {
        // Every row casts the host to MainActivity, so this fragment must be attached to that
        // activity or a click throws ClassCastException.
        imageViewEditProfile?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(activity)
            (activity as MainActivity).onItemSelected(MainActivity.MENU_MY_ACCOUNT)
        }

        textViewMyPrescription?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(activity)
            (activity as MainActivity).onItemSelected(MainActivity.MENU_MY_PRESCRIPTIONS)
        }

        textViewMyRecords?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(activity)
            (activity as MainActivity).onItemSelected(MainActivity.MENU_MY_RECORDS)
        }

        textViewMyInvoices?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(activity)
            (activity as MainActivity).onItemSelected(MainActivity.MENU_MY_INVOICES)
        }

        textViewMyCertificates?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(activity)
            (activity as MainActivity).onItemSelected(MainActivity.MENU_MY_CERTIFICATES)
        }
        textViewFeedback?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(activity)
            (activity as MainActivity).onItemSelected(MainActivity.MENU_FEEDBACK)
        }

        textViewInvite?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(activity)
            (activity as MainActivity).onItemSelected(MainActivity.MENU_INVITE_YOUR_FRIENDS)
        }

        textViewRateView?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(activity)
            (activity as MainActivity).onItemSelected(MainActivity.MENU_WRITE_REVIEW)
        }

        textViewTermsCondition?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(activity)
            (activity as MainActivity).onItemSelected(MainActivity.MENU_TERMS_AND_CONDITIONS)
        }

        textViewLogout?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(activity)
            showLogoutDialog()
        }
    }

    private fun setUpDataWithView() {
        // The version label is the hint string followed by a fixed literal, not a value read from
        // the package info.
        textViewAppVersion?.text = getString(R.string.hint_version) + " 1.47"
    }

    private fun setUpUserProfile() {
        // A null or empty image URL falls back to the bundled placeholder drawable.
        if (!userData.profile_image.isNullOrEmpty()) {
            Glide.with(this).load(userData.profile_image).into(imageViewProfile)
        } else {
            Glide.with(this).load(R.drawable.user_img).into(imageViewProfile)
        }

        if (!userData.name.isNullOrEmpty()) {
            textViewName?.text = userData.name
        } else {
            // A user with no name is shown under the admin string.
            textViewName?.text = getString(R.string.admin)
        }

        // With no mobile number the row is hidden entirely rather than left blank, so the layout
        // closes the gap.
        if (!userData.mobile.isNullOrEmpty()) {
            textViewMobileNumber?.text = userData.mobile
            textViewMobileNumber?.visibility = View.VISIBLE
        } else {
            textViewMobileNumber?.visibility = View.GONE
        }

    }

    private fun showLogoutDialog() {
        activity?.let {
            // Only the positive button starts the logout request; dismissing the dialog does
            // nothing here.
            AppAndroidUtils.openAlertDialog(it, "Logout?", "Are you sure want to logout?",
                object : AppAndroidUtils.OnAlertDialogSelectListener {
                    override fun onPositiveButtonClick() {
                        callLogoutAPI()
                    }
                })
        }
    }

    private fun callLogoutAPI() {
        showLoader()
        // The request runs on the io scheduler and its result arrives on the main thread, so both
        // consumers can touch views and show toasts directly.
        disposableLogout = RetrofitApiClient.createService(ApiInterface::class.java).callLogout()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                Consumer { response ->
                    dismissLoader()
                    // Firebase sign-out happens for any HTTP response, error codes included, but
                    // not when the request itself fails and the error consumer runs instead.
                    loginAuth?.signOut()
                    when {
                        response.isSuccessful -> {
                            showToast(response.body()?.message)
                            // A successful logout shows the server message and then goes through
                            // the same handler as a 401, so both cases end the session the same
                            // way.
                            handleAuthorizationFailed()
                        }
                        // A 401 is handled without showing an error dialog.
                        response.code() == 401 -> {
                            handleAuthorizationFailed()
                        }
                        else -> {
                            // Any other status, for example 500, shows the message parsed from the
                            // error body.
                            showAPIErrorDialog(ErrorUtils.parseError(response).message)
                        }
                    }
                },
                Consumer {
                    // Reached on transport failures such as no connection; only a generic error
                    // dialog is shown.
                    dismissLoader()
                    showErrorDialog()
                }
            )
    }

    override fun onStop() {
        super.onStop()
        dismissLoader()
        // Disposing stops the consumers from running after the fragment leaves the screen, so a
        // logout cut off here never reaches the Firebase sign-out.
        disposableLogout?.dispose()
    }
}
