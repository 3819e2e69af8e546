/*
 * Base activity that the app's screens extend, holding shared UI plumbing and shared network
 * handling. onCreate creates one loader dialog; showLoader and dismissLoader toggle it around each
 * request. The open* methods launch screens with a forward slide, several of them passing
 * BaseFragment's static lists. The replaceWith* methods route through openFragment, which hides or
 * shows fragments in R.id.frame_container by class-name tag. Requests subscribe on the io
 * scheduler, deliver on the main thread and branch on success, 401 or other error, and a 401
 * always ends in handleAuthorizationFailed.
 */
package com.soldarel.connect.base

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.activity.AboutUsActivity
import com.soldarel.connect.activity.AddRecordsActivity
import com.soldarel.connect.activity.ConnectDevicesActivity
import com.soldarel.connect.activity.DiscoverActivity
import com.soldarel.connect.activity.DoctorClinicListActivity
import com.soldarel.connect.activity.DoctorWithClinicListActivity
import com.soldarel.connect.activity.InvoicePrescriptionActivity
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.activity.MyAccountActivity
import com.soldarel.connect.activity.MyActivitiesActivity
import com.soldarel.connect.activity.MyCertificatesActivity
import com.soldarel.connect.activity.MyFamilyActivity
import com.soldarel.connect.activity.MyInvoicesActivity
import com.soldarel.connect.activity.MyPrescriptionsActivity
import com.soldarel.connect.activity.MyRecordsActivity
import com.soldarel.connect.activity.OrderLabTestActivity
import com.soldarel.connect.activity.OrderMedicinesActivity
import com.soldarel.connect.activity.SearchDoctorActivity
import com.soldarel.connect.activity.SelectPatientListActivity
import com.soldarel.connect.activity.SettingsActivity
import com.soldarel.connect.activity.ViewPrescriptionsActivity
import com.soldarel.connect.activity.WebViewActivity
import com.soldarel.connect.activity.authentication.LoginActivity
import com.soldarel.connect.chat.services.SaveChildListOnFirebaseService
import com.soldarel.connect.chat.utils.ChatPreferencesManager
import com.soldarel.connect.custom.CustomProgressDialog
import com.soldarel.connect.fragments.AccountFragment
import com.soldarel.connect.fragments.ActivitiesFragment
import com.soldarel.connect.fragments.DepartmentsFragment
import com.soldarel.connect.fragments.HomeFragment
import com.soldarel.connect.fragments.ServicesFragment
import com.soldarel.connect.model.CommonResponse
import com.soldarel.connect.model.appointment.GetClinicListResponse
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import retrofit2.Response

open class BaseActivity : AppCompatActivity(), AppIActivity {

    /**
     * Set by the replaceWith* methods to the instance they pass to openFragment. When a fragment
     * with the same tag is already attached, openFragment shows that one instead, and this field
     * keeps the new instance that was never added.
     */
    var currentFragment: Fragment?=null
    /**
     * Created once in onCreate and null before that, so showLoader and dismissLoader called
     * earlier do nothing.
     */
    private var spinningDialog: Dialog? = null
    /**
     * Replaced by a new instance on every replaceWithHomeFragment call. openFragment reads its
     * class to decide when to check the home item in the bottom navigation.
     */
    var mHomeFragment: HomeFragment? = null
    var mActivitiesFragment: ActivitiesFragment? = null
    var mServicesFragment: ServicesFragment? = null
    var mDepartmentsFragment: DepartmentsFragment? = null

    /**
     * Holds only the latest clinic-list request: a new callGetClinicList overwrites it without
     * disposing the earlier one, and onStop disposes what it holds.
     */
    private var disposableGetClinicList: Disposable? = null

    /**
     * Both views are optional lookups, so a layout without toolbarTitle or llBack skips that part
     * silently. The back row goes through onBackPressed, so the back slide animation also runs.
     */
    fun setUpActivityToolBar(title: String) {
        val titleView: TextView? = findViewById(R.id.toolbarTitle)
        titleView?.text = title
        val llBack: LinearLayout? = findViewById(R.id.llBack)
        llBack?.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Empty here, so activities that need navigation setup must override it.
     */
    override fun setNavigationView(resId: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the soft keyboard hidden whenever this window gains focus, until a field
        // explicitly asks for it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // The returned dialog is kept and later toggled by showLoader and dismissLoader instead of
        // being created per request.
        spinningDialog = CustomProgressDialog.showProgressDialog(this)
    }

    /**
     * Clears the in-memory keys, the stored login flag and user info, and the chat token flag,
     * then starts LoginActivity. CLEAR_TASK with NEW_TASK finishes every activity in the task, so
     * back cannot return to a signed-in screen.
     */
    fun handleAuthorizationFailed() {
        App.apiKey = ""
        App.authToken = ""
        SharedPreferenceManager.clearUserLoginFlag(this)
        SharedPreferenceManager.clearUserInfo(this)
        ChatPreferencesManager.setTokenSaved(false)
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags=Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)

    }

    fun showLoader() {
        spinningDialog?.show()
    }

    fun dismissLoader() {
        spinningDialog?.dismiss()
    }


    /**
     * -----------------------------------START ACTIVITIES---------------------------------------
     */

    /**
     * method used to open the MyAccountActivity
     */
    fun openMyAccountActivity() {
        // Each open* method starts the screen and then calls the AppAndroidUtils animation helper,
        // not this class's own startFwdAnimation.
        startActivity(MyAccountActivity.getIntent(this))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * method used to open the MyFamilyActivity
     */
    fun openMyFamilyActivity() {
        startActivity(MyFamilyActivity.getIntent(this))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * method used to open the MyPrescriptionsActivity
     */
    fun openMyPrescriptionsActivity() {
        startActivity(MyPrescriptionsActivity.getIntent(this))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * method used to open the ViewPrescriptionsActivity
     */
    fun openViewPrescriptionsActivity() {
        // Passes the static BaseFragment.childrenList, which must already be filled before this is
        // called.
        startActivity(ViewPrescriptionsActivity.getIntent(this,BaseFragment.childrenList))
        AppAndroidUtils.startFwdAnimation(this)
    }


    /**
     * method used to open the MyRecordsActivity
     */
    fun openMyRecordsActivity() {
        startActivity(MyRecordsActivity.getIntent(this))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * method used to open the MyInvoicesActivity
     */
    fun openMyInvoicesActivity() {
        startActivity(MyInvoicesActivity.getIntent(this))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * method used to open the MyCertificatesActivity
     */
    fun openMyCertificatesActivity() {
        startActivity(MyCertificatesActivity.getIntent(this))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * method used to open the MyActivitiesActivity
     */
    fun openMyActivitiesActivity() {
        startActivity(MyActivitiesActivity.getIntent(this))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * method used to open the DiscoverActivity
     */
    fun openDiscoverActivity() {
        startActivity(DiscoverActivity.getIntent(this))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * method used to open the AboutUsActivity
     */
    fun openAboutUsActivity() {
        startActivity(AboutUsActivity.getIntent(this))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * method used to open the SettingsActivity
     */
    fun openSettingsActivity() {
        startActivity(SettingsActivity.getIntent(this))
        AppAndroidUtils.startFwdAnimation(this)
    }


    /**
     * method used to open the WebViewActivity
     */
    fun openWebViewActivity(url:String,title:String) {
        startActivity(WebViewActivity.getIntent(this,url,title))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * method used to open the SearchDoctorActivity
     */
    fun openSearchDoctorActivity() {
        // Both static lists are read at call time, so they must be loaded before the search screen
        // opens.
        startActivity(SearchDoctorActivity.getIntent(this,BaseFragment.doctorList, BaseFragment.childrenList))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * method used to open the SelectPatientListActivity
     */
    fun openPatientListActivity(type:String) {
        // With exactly two entries in childrenList, the selection screen is skipped and the first
        // entry is opened directly. For example, "LAB_TEST" opens MedicalHistoryActivity with 3
        // and childrenList[0] under request code 1239. With two entries and any other type,
        // nothing opens. For any other list size, including zero or one, SelectPatientListActivity
        // gets the whole list and the type.
        if (BaseFragment.childrenList.size == 2){
            when (type){
                "VITALS" -> {
                    // VITALS and LAB_TEST share request code 1239 and differ only in the mode
                    // argument, 2 or 3. Their onActivityResult handler must tell them apart by
                    // other means.
                    startActivityForResult(MedicalHistoryActivity.getIntent(this,2, BaseFragment.childrenList[0]),1239)
                }
                "LAB_TEST" -> {
                    startActivityForResult(MedicalHistoryActivity.getIntent(this,3,BaseFragment.childrenList[0]),1239)
                }
                "UPLOAD_RECORD" -> {
                    // Uploading records reports back under MedicalHistoryActivity.REQ_RECORDS
                    // instead of 1239. No forward animation runs in this two-entry branch.
                    startActivityForResult(AddRecordsActivity.getIntent(this,BaseFragment.childrenList[0].id),MedicalHistoryActivity.REQ_RECORDS)
                }
            }
        }else {
            startActivity(SelectPatientListActivity.getIntent(this,BaseFragment.childrenList,type))
            AppAndroidUtils.startFwdAnimation(this)
        }
    }

    /**
     * method used to open the InvoicePrescriptionActivity
     */
    fun openInvoicePrescriptionActivity(file:String,title:String) {
        startActivity(InvoicePrescriptionActivity.getIntent(this,file,title))
        AppAndroidUtils.startFwdAnimation(this)
    }


    /**
     * method used to open the OrderMedicinesActivity
     */
    fun openOrderMedicinesActivity() {
        startActivity(OrderMedicinesActivity.getIntent(this))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * method used to open the OrderLabTestActivity
     */
    fun openOrderLabTestActivity() {
        startActivity(OrderLabTestActivity.getIntent(this))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * method used to open the ConnectDevicesActivity
     */
    fun openConnectDevicesActivity() {
        startActivity(ConnectDevicesActivity.getIntent(this))
        AppAndroidUtils.startFwdAnimation(this)
    }

    /**
     * -----------------------------------END OF ACTIVITIES---------------------------------------
     */



    /**
     * method is used to show Short Toast message
     * @param message message which we have to show
     */
    protected fun showToast(message: String?,duration:Int=Toast.LENGTH_SHORT){
        // The duration parameter defaults to LENGTH_SHORT; showToastLong differs only in its
        // LENGTH_LONG default.
        Toast.makeText(this,message,duration).show()
    }

    /**
     * method is used to show Long Toast message
     * @param message message which we have to show
     */
    protected fun showToastLong(message: String?,duration:Int=Toast.LENGTH_LONG){
        Toast.makeText(this,message,duration).show()
    }

    /**
     * method used to start forward animation
     */
    protected fun startFwdAnimation(activity: Activity) {
        // overridePendingTransition only affects a transition that has just been started, so call
        // this right after startActivity or finish.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * method used to start backward animation
     */
    fun startBackAnimation(activity: Activity) {
        // Reverse of the forward slide. onBackPressed calls it after the activity has been popped.
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * A null or empty URL loads the default avatar directly. Otherwise the URL loads with the same
     * avatar as placeholder and error image, and both paths crop to a circle. imageView must not
     * be null.
     */
    fun loadCircularImage(imageUrl: String?, imageView: ImageView?) {
        if (imageUrl.isNullOrEmpty()) {
            Glide.with(this)
                .load(R.drawable.ic_user_default)
                .apply(RequestOptions().circleCrop())
                .into(imageView!!)

        } else {
            Glide.with(this)
                .load(imageUrl)
                .apply(
                    RequestOptions()
                    .circleCrop()
                    .placeholder(R.drawable.ic_user_default)
                    .error(R.drawable.ic_user_default)
                )
                .into(imageView!!)
        }


    }

    fun loadDoctorImageGenderWise(imageUrl: String?, imageView: ImageView, isMale: Boolean) {
        // The gender-specific default is loaded directly when there is no URL, and otherwise
        // serves as both placeholder and error image.
        val defImage = if (isMale) R.drawable.icon_default_male_doctor
        else R.drawable.icon_default_female_doctor

        if (imageUrl.isNullOrEmpty()){
            Glide.with(this).load(defImage).into(imageView)
        }else{
            val options = RequestOptions().placeholder(defImage).error(defImage)
            Glide.with(this).load(imageUrl).apply(options).into(imageView)
        }
    }

    /**
     * method is used to save the UPDATED childList on Firebase through SaveChildListOnFirebaseService
     */
    fun updateChildOnFirebase(children: ArrayList<Children>?) {
        // The same "MODEL_LIST" string is used as the type value and as the key of the parcelable
        // list. The service reads both under those names.
        val intent = Intent(this, SaveChildListOnFirebaseService::class.java)
        intent.putExtra("type","MODEL_LIST")
        intent.putParcelableArrayListExtra("MODEL_LIST",children)
        // From API 26, services cannot be started from the background with startService, so
        // startForegroundService is used there. That call requires the service to call
        // startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    override fun onBackPressed() {
        // Super runs first so the pop or finish is already under way when the back slide is
        // applied.
        super.onBackPressed()
        startBackAnimation(this)
    }

    /**
     * Hides the keyboard before swapping. An empty container gets add and an occupied one gets
     * replace. addToBackStack(null) lets back undo the swap. Any exception, such as committing
     * after state is saved, is printed and the swap is dropped.
     */
    override fun replaceFragment(fragment: Fragment, backStackTag: String) {
        AppAndroidUtils.hideKeyboard(this)
        try {
            val ft = supportFragmentManager.beginTransaction()
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            if (supportFragmentManager.findFragmentById(R.id.frame_container) == null) {
                ft.add(R.id.frame_container, fragment)
            } else {
                ft.replace(R.id.frame_container, fragment)
            }
            ft.addToBackStack(null)
            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each replaceWith* method builds a fresh instance but tags it with its class string.
     * openFragment therefore keeps at most one fragment per class in the container and reuses the
     * attached one.
     */
    override fun replaceWithActivitiesFragment() {
        mActivitiesFragment = ActivitiesFragment()
        currentFragment = mActivitiesFragment
        openFragment(supportFragmentManager, mActivitiesFragment as Fragment, mActivitiesFragment!!.javaClass.toString())

    }

    override fun replaceWithHomeFragment() {
        mHomeFragment = HomeFragment()
        currentFragment = mHomeFragment
        openFragment(supportFragmentManager, mHomeFragment as Fragment, mHomeFragment!!.javaClass.toString())

    }

    override fun replaceWithServicesFragment() {
        mServicesFragment = ServicesFragment()
        currentFragment = mServicesFragment
        openFragment(supportFragmentManager, mServicesFragment as Fragment, mServicesFragment!!.javaClass.toString())

    }

    override fun replaceWithDepartmentsFragment() {
        mDepartmentsFragment = DepartmentsFragment()
        currentFragment = mDepartmentsFragment
        openFragment(supportFragmentManager, mDepartmentsFragment as Fragment, mDepartmentsFragment!!.javaClass.toString())

    }

    /**
     * method used to show the AccountFragment in R.id.frame_container, as the tabs are shown
     */
    fun replaceWithAccountFragment() {
        // The tag is built from the class reference, so it matches what javaClass.toString() gives
        // for an AccountFragment instance.
        currentFragment = AccountFragment()
        openFragment(supportFragmentManager, currentFragment as Fragment, AccountFragment::class.java.toString())
    }

    private fun openFragment(fragmentManager: FragmentManager, newFrag: Fragment, tag: String) {
        AppAndroidUtils.hideKeyboard(this)
        var newFrag = newFrag
        // The tag is a class's toString(), e.g. "class
        // com.soldarel.connect.fragments.HomeFragment". If mHomeFragment is null, the search text
        // is "null", which no such tag contains. The bottom-nav item to check is index 1 for the
        // soldarelConnect flavor and index 2 otherwise.
        if (tag.contains(mHomeFragment?.javaClass.toString())) {
            if (BuildConfig.FLAVOR == "soldarelConnect") {
                val nav: BottomNavigationView? = findViewById(R.id.bottomNav)
                nav?.menu?.getItem(1)?.isChecked = true
            } else {
                val nav: BottomNavigationView? = findViewById(R.id.bottomNav)
                nav?.menu?.getItem(2)?.isChecked = true
            }
        }
        // Trace: Home, then Services, then Home. Home is added and made primary. Services hides
        // Home, is added and becomes primary. Home again hides Services, finds the existing Home
        // by tag and shows it, and that existing fragment becomes primary.
        val existingFragment = fragmentManager.findFragmentByTag(tag)
        val ft = fragmentManager.beginTransaction()
        // The primary navigation fragment marks which fragment is visible. Setting it on every
        // call below lets the next call know what to hide.
        val currentFragment = fragmentManager.primaryNavigationFragment
        if (currentFragment != null) {
            ft.hide(currentFragment)
        }
        if (existingFragment == null) {
            ft.add(R.id.frame_container, newFrag, tag)
        } else {
            ft.show(existingFragment)
            // Reassigned so the attached fragment, not the unused new instance, becomes primary.
            newFrag = existingFragment
        }
        // commitNowAllowingStateLoss runs the transaction synchronously and does not throw after
        // onSaveInstanceState, at the cost of that change not being saved.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .setPrimaryNavigationFragment(newFrag)
            .setReorderingAllowed(true)
            .commitNowAllowingStateLoss()
    }

    /**
     * Shows a generic server-error alert, used when a request fails without a usable response.
     */
    fun showErrorDialog() {
        AppAndroidUtils.showNeturalAlertDialog(
            this,
            getString(R.string.error_server_error_message)
        )
    }

    /**
     * Falls back to the generic server message when the parsed error text is null or empty.
     */
    fun showAPIErrorDialog(message: String?) {
        if (message.isNullOrEmpty()) {
            AppAndroidUtils.showNeturalAlertDialog(
                this,
                getString(R.string.error_server_error_message)
            )
        } else {
            AppAndroidUtils.showNeturalAlertDialog(this, message)
        }
    }

    /**
     * Sends [call] behind the loader; on success toasts the server's message (for longer with [longToast]) and
     * reopens the dashboard as the only screen. Returns the subscription for the caller to dispose.
     */
    protected fun sendThenOpenDashboard(
        call: Observable<Response<CommonResponse<Any>>>,
        longToast: Boolean = false
    ): Disposable {
        // The loader is shown before subscribing, and both result paths dismiss it. Results arrive
        // on the main thread, so toasts, dialogs and activity starts are allowed there.
        showLoader()
        return call.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissLoader()
                when {
                    response.isSuccessful -> {
                        // A missing body gives an empty toast rather than skipping the toast.
                        val message = response.body()?.message ?: ""
                        if (longToast) showToastLong(message) else showToast(message)
                        val mainIntent = Intent(this, MainActivity::class.java)
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(mainIntent)
                        finish()
                    }
                    // A 401 clears the session and goes to login instead of opening the dashboard.
                    response.code() == 401 -> handleAuthorizationFailed()
                    else -> showAPIErrorDialog(ErrorUtils.parseError(response).message)
                }
            }, {
                dismissLoader()
                showErrorDialog()
            })
    }


    fun showValidationDialog(message: String?) {
        AppAndroidUtils.showNeturalAlertDialog(this, message)
    }

    fun showNoInternetDialog() {
        AppAndroidUtils.showNoInternetAlertDialog(this)
    }

    fun getDoctorClinicList(doctor: ChildDoctor?, children: Children?){
        // Without a network, only the no-internet dialog shows, and no loader or request is
        // started.
        if (AppAndroidUtils.isNetWorkAvailableNoMsg()) {
            //get current date
            val calendar: Calendar = Calendar.getInstance()
            val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
            // Calendar.MONTH is zero-based, so it needs +1. In March it returns 2, which becomes
            // 3.
            val currentMonth = calendar.get(Calendar.MONTH)+1
            val currentYear = calendar.get(Calendar.YEAR)

            // Builds today's date from day, month and year. callGetClinicList then converts it
            // with getUTCDateFromyyyyMMdd.
            val currentDate = AppAndroidUtils.getDateWithDashSeparator(currentDay, currentMonth, currentYear)
            callGetClinicList(currentDate,  doctor, children)
        } else {
            showNoInternetDialog()
        }
    }

    /**
     * method is used to call Get Doctor Clinic list
     * @param date date of clinic timing
     */
    private fun callGetClinicList(date:String, doctor: ChildDoctor?, children: Children?) {
        showLoader()
        val apiService: ApiInterface = RetrofitApiClient.createService(ApiInterface::class.java)
        // A null doctor sends an empty id. The request is stored so onStop can cancel it.
        disposableGetClinicList = apiService.callGetClinicList(doctor?.doctor_id ?: "",AppAndroidUtils.getUTCDateFromyyyyMMdd(
         date)).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe(
                { responseBody: Response<List<GetClinicListResponse>> ->
                    if (responseBody.isSuccessful) {
                        // An empty list shows the no-data dialog. More than one clinic opens the
                        // clinic chooser. A single clinic opens DoctorWithClinicListActivity
                        // directly at index 0.
                        if (responseBody.body()?.isEmpty() == true){
                            showAPIErrorDialog(getString(R.string.no_data_available))
                        }else if (!responseBody.body().isNullOrEmpty() && responseBody.body()!!.size > 1){
                            startActivity(DoctorClinicListActivity.getIntent(this@BaseActivity,doctor,children,responseBody.body() as ArrayList<GetClinicListResponse>))
                        }else {
                            startActivity(DoctorWithClinicListActivity.getIntent(this@BaseActivity,doctor,children,0,responseBody.body() as ArrayList<GetClinicListResponse>))
                        }
                    } else if (responseBody.code() == 401) {
                        // Clears the session and opens login. The loader is still dismissed below.
                        handleAuthorizationFailed()
                    } else {
                        val error = ErrorUtils.parseError(responseBody)
                        showAPIErrorDialog(error.message)
                    }
                    // Dismissed after every success-path branch, including the 401 and
                    // error-dialog cases.
                    dismissLoader()
                },
                { throwable: Throwable? ->
                    dismissLoader()
                    // Network failures and exceptions raised before the response is handled end
                    // here with the generic server-error dialog.
                    showErrorDialog()
                }
            )
    }

    /**
     * Disposing the pending clinic request stops its callback from opening screens or dialogs
     * after the activity is no longer visible. The loader of a pending request is closed here
     * because a disposed request never reaches its own dismissLoader call.
     */
    override fun onStop() {
        super.onStop()
        if (disposableGetClinicList != null) {
            if (!disposableGetClinicList!!.isDisposed) dismissLoader()
            disposableGetClinicList!!.dispose()
        }
    }
}
