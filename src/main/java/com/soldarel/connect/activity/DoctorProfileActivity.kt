/*
 * Shows one doctor's profile for a child, both passed in through the intent that getIntent builds,
 * and lets the user unassign that doctor from the child. After the views are filled from the
 * extras, loading runs as a chain: trending handouts first, then doctor details, which set up the
 * LinkedIn icon. Both chain calls share one Disposable field, so onStop cancels whichever is
 * running, and onRestart restarts the chain when the icon still has no listener. The unassign
 * request keeps its own Disposable and, on success, opens MainActivity in a fresh task. Responses
 * arrive on the main thread, and a 401 goes to handleAuthorizationFailed.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.adapters.DoctorTrendingAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.doctor.DoctorDetails
import com.soldarel.connect.model.handouts.HandoutData
import com.soldarel.connect.model.handouts.HandoutsResponse
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Acts as the click listener for the trending-handout adapter, so a tapped handout comes back to
 * onListItemClick.
 */
class DoctorProfileActivity : BaseActivity(), OnListItemClickListener<HandoutData> {

    companion object {
        const val ARG_DOCTOR = "ARG_DOCTOR"
        const val ARG_CHILD = "ARG_CHILD"

        /**
         * Both models go in as Parcelable extras, and setUpDataWithView reads them back under the
         * same keys, so ChildDoctor and Children must stay Parcelable.
         */
        fun getIntent(activity: Activity, doctor: ChildDoctor, children: Children): Intent {
            val intent = Intent(activity, DoctorProfileActivity::class.java)
            intent.putExtra(ARG_DOCTOR, doctor)
            intent.putExtra(ARG_CHILD, children)
            return intent
        }
    }

    /**
     * These start as empty models so later code never has to check for null. setUpDataWithView
     * replaces them from the intent, or with fresh empty ones when an extra is absent or null.
     */
    private var doctor: ChildDoctor = ChildDoctor()
    private var children: Children = Children()
    /**
     * Holds whichever of the two chain loads, handouts or doctor info, was started last; onStop
     * and onRestart rely on this sharing.
     */
    private var disposableTrendingHandout: Disposable? = null
    private var disposableAPI: Disposable? = null
    /**
     * True when the shown doctor's id appears among the child's assigned doctors; it gates the
     * unassign button.
     */
    private var isAssignDoctor: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctor_profile)
        val toolBarTitle = getString(R.string.hint_doctor_profile)
        setUpActivityToolBar(toolBarTitle)
        setUpDataWithView()
    }

    private fun setUpDataWithView() {

        doctor = if (intent != null && intent.hasExtra(ARG_DOCTOR)) {
            intent.getParcelableExtra(ARG_DOCTOR) ?: ChildDoctor()
        } else {
            ChildDoctor()
        }

        children = if (intent != null && intent.hasExtra(ARG_CHILD)) {
            intent.getParcelableExtra(ARG_CHILD) ?: Children()
        } else {
            Children()
        }

        // The loop does not stop at the first match, and an empty list leaves the flag false.
        for (mDoctor in children.assigned_child_doctors) {
            if (doctor.doctor_id == mDoctor.doctor_id) {
                isAssignDoctor = true
            }
        }

        val doctorProfileImg = doctor.doctor_profile_img

        val imageViewProfilePic = findViewById<CircleImageView>(R.id.imageViewProfilePic)
        // The gender check ignores case, so "Male" or "MALE" both give true; any other value,
        // empty included, gives false.
        loadDoctorImageGenderWise(doctorProfileImg, imageViewProfilePic, doctor.doctor_gender.equals("male", ignoreCase = true))

        findViewById<TextView>(R.id.textViewDoctorName)?.text =
            AppAndroidUtils.getDoctorNameWithDr(doctor.doctor_name)


        // Four doctor names, matched exactly and case-sensitively, get fixed specialization and
        // education text. Every other doctor shows the server's specialization and the education
        // list joined with commas.
        if (doctor.doctor_name == "Anita Rao") {
            findViewById<TextView>(R.id.textViewSpecialization)?.text = "Wellness & Lifestyle Consultant"
            findViewById<TextView>(R.id.textViewEducation)?.text = "B.D.S, B.C.S.T, Msc(Yoga), O.F.I Member"
        } else if (doctor.doctor_name == "Kiran Patil") {
            findViewById<TextView>(R.id.textViewSpecialization)?.text = "Paediatrician"
            findViewById<TextView>(R.id.textViewEducation)?.text = "MBBS, DCH, FIAMS"
        } else if (doctor.doctor_name == "Meera K Patil") {
            findViewById<TextView>(R.id.textViewSpecialization)?.text = "Infertility Specialist"
            findViewById<TextView>(R.id.textViewEducation)?.text = "MBBS, DGO, FAGE"
        } else if (doctor.doctor_name == "Priya Menon") {
            findViewById<TextView>(R.id.textViewSpecialization)?.text = "OBG Physiotherapist"
            findViewById<TextView>(R.id.textViewEducation)?.text = "BPT, MPT (OBG), MIAP"
        } else {
            findViewById<TextView>(R.id.textViewSpecialization)?.text = doctor.specialization
            findViewById<TextView>(R.id.textViewEducation)?.text = AppAndroidUtils.convertStringArrayListToCommaSeparatedString(doctor.education_ary)
        }


        val buttonUnAssignDoctor = findViewById<AppCompatButton>(R.id.buttonUnAssignDoctor)
        buttonUnAssignDoctor?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this@DoctorProfileActivity)
            callUnAssignDoctorAPI()
        }

        // The button shows only when all three conditions hold: the flavor is exactly
        // soldarelConnect, the doctor is assigned to this child, and the child id is non-empty.
        // For example, an assigned doctor on a child whose id is null keeps the button hidden.
        if (BuildConfig.FLAVOR == "soldarelConnect" && isAssignDoctor && !children.id.isNullOrEmpty()) {
            buttonUnAssignDoctor?.visibility = View.VISIBLE
        } else {
            buttonUnAssignDoctor?.visibility = View.GONE
        }


        // Doctor info is fetched once the handouts answer. Offline, or after a handout request
        // that fails outright, neither the list nor the LinkedIn icon is set up.
        if (AppAndroidUtils.isNetWorkAvailable()) {
            fetchDoctorTrendingHandouts()
        }

    }

    /**
     * This is the second step of the chain. It is reached from setUpTrendingHandoutWithList, or
     * from a failed handout response, and it shows the loader again.
     */
    private fun fetchDoctorInfo() {
        showLoader()

        val apiService = RetrofitApiClient.createService(ApiInterface::class.java)

        // It reuses the handouts' Disposable field, so onStop can cancel this call and onRestart
        // then sees the field as disposed.
        disposableTrendingHandout = apiService.getDoctorInfo(doctor.doctor_id.orEmpty())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->

                            dismissLoader()

                            if (response.isSuccessful) {
                                // A successful response with a null body still reaches
                                // setUpDoctorInfo, which then hides the icon.
                                setUpDoctorInfo(response.body())
                            } else if (response.code() == 401) {
                                handleAuthorizationFailed()
                            } else {
                                val apiError = ErrorUtils.parseError(response)
                                showToast(apiError.message)
                            }
                        },
                        {
                            showToast(getString(R.string.error_server_error_message))
                            dismissLoader()
                        }
                )
    }

    /**
     * The icon is shown only when a link is present, but the listener is attached in either case.
     * onRestart uses the presence of that listener to tell whether the chain finished.
     */
    private fun setUpDoctorInfo(result: DoctorDetails?) {

        if (result?.linkedin.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.imageViewLinkedInIcon)?.visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.imageViewLinkedInIcon)?.visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.imageViewLinkedInIcon)?.setOnClickListener {
            // With the app installed, the link opens through an ACTION_VIEW intent; otherwise it
            // opens in WebViewActivity under the LinkedIn title.
            val isAppInstalledOrNot = AppAndroidUtils.appInstalledOrNot(this, "com.linkedin.android")
            if (isAppInstalledOrNot) {
                try {
                    packageManager.getPackageInfo("com.linkedin.android", 0)
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse(result?.linkedin))
                } catch (exception: Exception) {
                    exception.printStackTrace()
                } finally {
                    startActivity(intent)
                }
            } else {
                startActivity(WebViewActivity.getIntent(
                    this@DoctorProfileActivity,
                    result?.linkedin,
                    getString(R.string.hint_linkedin)
                ))
            }
        }
    }

    /**
     * This is the first step of the chain. On success the loader stays up for the doctor-info call
     * that follows, and a 401 stops the chain at handleAuthorizationFailed.
     */
    private fun fetchDoctorTrendingHandouts() {
        showLoader()
        val apiService = RetrofitApiClient.createService(ApiInterface::class.java)

        disposableTrendingHandout = apiService.getDoctorTrendingHandouts(doctor.doctor_id.orEmpty())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->

                            if (response.isSuccessful) {
                                setUpTrendingHandoutWithList(response.body())
                            } else if (response.code() == 401) {
                                handleAuthorizationFailed()
                            } else {
                                val apiError = ErrorUtils.parseError(response)
                                showToast(apiError.message)
                                // Its answer closes the loader.
                                fetchDoctorInfo()
                            }
                        },
                        {
                            showToast(getString(R.string.error_server_error_message))
                            dismissLoader()
                        }
                )
    }

    /**
     * A null response, a null result or an empty result hides both the divider view and the list.
     * Only a non-empty result builds a DoctorTrendingAdapter, with this activity as its click
     * listener.
     */
    private fun setUpTrendingHandoutWithList(response: HandoutsResponse?) {

        if (!response?.result.isNullOrEmpty()) {

            findViewById<RecyclerView>(R.id.recyclerViewDoctorTrending).adapter =
                    DoctorTrendingAdapter(response?.result ?: arrayListOf(), this)

            findViewById<View>(R.id.viewList)?.visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerViewDoctorTrending)?.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.viewList)?.visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerViewDoctorTrending)?.visibility =
                    View.GONE
        }

        // The chain continues to doctor info only while a network is available.
        if (AppAndroidUtils.isNetWorkAvailable()) {
            fetchDoctorInfo()
        }
    }

    /**
     * A handout whose file is null passes an empty string as the page to open.
     */
    override fun onListItemClick(item: HandoutData) {
        startActivity(
            WebViewActivity.getIntent(
                this,
                item.file ?: "",
                getString(R.string.hint_handout_detail)
            )
        )
    }

    /**
     * Sends the child id and the doctor id, each as an empty string if null. Success shows the
     * server's message and heads to the dashboard, and the loader closes after any response.
     */
    private fun callUnAssignDoctorAPI() {
        showLoader()

        val apiService = RetrofitApiClient.createService(ApiInterface::class.java)

        // This call has its own Disposable, so it never changes the handouts field that onRestart
        // checks.
        disposableAPI = apiService.callDeleteUnAssignDoctor(children.id.orEmpty(), doctor.doctor_id.orEmpty())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->

                            if (response.isSuccessful) {
                                val mResponse = response.body()
                                showToast(mResponse?.message)
                                openDashboardActivity()
                            } else if (response.code() == 401) {
                                handleAuthorizationFailed()
                            } else {
                                val apiError = ErrorUtils.parseError(response)
                                showToast(apiError.message)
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
     * The Handler binds to the calling thread's looper, which is the main thread here, since it is
     * called from the main-thread subscriber. MainActivity starts 800 ms later, leaving the
     * success toast on screen until then. CLEAR_TASK with NEW_TASK leaves MainActivity alone in a
     * fresh task, so Back cannot return to this profile.
     */
    private fun openDashboardActivity() {
        Handler().postDelayed({
            val intent = Intent(this@DoctorProfileActivity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            startFwdAnimation(this@DoctorProfileActivity)
        }, 800)
    }

    /**
     * The View parameter matches the signature of a layout onClick handler. Going through
     * onBackPressed keeps the back animation.
     */
    fun onCancelButtonClick(view: View) {
        onBackPressed()
    }

    /**
     * Disposing here stops late responses from touching this screen's views. onRestart starts the
     * loading again if it was so cut off.
     */
    override fun onStop() {
        super.onStop()
        disposableAPI?.dispose()
        disposableTrendingHandout?.dispose()
        dismissLoader()
    }

    override fun onRestart() {
        super.onRestart()
        // Doctor info, the last load, sets the LinkedIn icon's listener; without it the loads were cut off.
        if (disposableTrendingHandout?.isDisposed == true && !findViewById<ImageView>(R.id.imageViewLinkedInIcon).hasOnClickListeners())
            fetchDoctorTrendingHandouts()
    }

    /**
     * startBackAnimation runs after super.onBackPressed, and it runs for the cancel button too,
     * since onCancelButtonClick routes here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }
}
