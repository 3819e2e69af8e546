/*
 * Shows a clinic's profile screen for one doctor. The clinic comes from the launching intent,
 * while the doctor's details and patient testimonials are fetched from the API one after the
 * other. onCreate reads the two parcelable extras written by getIntent. fetchDoctorInfo then calls
 * the API on the io scheduler and, on success, fills the views through setUpDataWithView on the
 * main thread before starting fetchPatientTestimonials. Both requests use the same doctor_id, and
 * their Disposables are held in fields so onDestroy can dispose them. Taps on pictures in the
 * image carousel come back through onListItemClick and open a full-screen viewer.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.PagerSnapHelper

import com.bumptech.glide.Glide
import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.adapters.ClinicImagesAdapter
import com.soldarel.connect.adapters.PatientTestimonialsAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.appointment.GetClinicListResponse
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.doctor.DoctorDetails
import com.soldarel.connect.model.doctor.DoctorPictures
import com.soldarel.connect.model.doctor.DoctorTestimonials
import com.soldarel.connect.network.APIError
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.DotsIndicatorDecoration

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_clinic_profile.*

class ClinicProfileActivity : BaseActivity(), OnListItemClickListener<DoctorPictures> {

    // Subscription handles for the two requests. Each stays null until its fetch starts, and the
    // safe-call dispose in onDestroy tolerates that.
    private var disposableTestimonials: Disposable? = null
    private var disposableDoctorInfo: Disposable? = null
    // Screen state starts as empty default models, so nothing is null before the extras or
    // responses arrive. onCreate and the fetch callbacks replace them.
    private var mClinic: GetClinicListResponse = GetClinicListResponse()
    private var mDoctor: ChildDoctor = ChildDoctor()
    private var mDoctorDetails: DoctorDetails = DoctorDetails()
    // Replaced wholesale by fetchPatientTestimonials. An absent body or result leaves it empty,
    // which hides the testimonials list.
    private var mDoctorTestimonialsList: ArrayList<DoctorTestimonials> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_clinic_profile)

        setUpActivityToolBar(getString(R.string.hint_clinic_profile))

        // Both keys must match the ones written by getIntent. A missing extra falls back to an
        // empty model, so a missing doctor leaves doctor_id null.
        mClinic = intent?.getParcelableExtra("MODEL") ?: GetClinicListResponse()
        mDoctor = intent?.getParcelableExtra("child_doctor") ?: ChildDoctor()

        // Without a network connection nothing is fetched, so setUpDataWithView, the only place
        // that shows scrollView, never runs.
        if (AppAndroidUtils.isNetWorkAvailable())
            fetchDoctorInfo()
    }

    private fun fetchDoctorInfo() {

        // Each callback below calls dismissLoader, whether the request succeeded or failed.
        showLoader()
        val apiService = RetrofitApiClient.createService(ApiInterface::class.java)
        // The doctor info request is kept in this field so onDestroy can dispose it. A missing
        // doctor_id is sent as an empty string rather than skipping the call.
        disposableDoctorInfo = apiService.getDoctorInfo(mDoctor.doctor_id ?: "")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissLoader()
                // Order matters here. mDoctorDetails must be set before setUpDataWithView reads
                // it. Testimonials are requested only after the doctor info succeeded, so a failed
                // first call never starts the second.
                if (response.isSuccessful) {
                    mDoctorDetails = response.body() ?: DoctorDetails()
                    setUpDataWithView()
                    fetchPatientTestimonials()
                } else {
                    // A 401 goes to the base class's authorization handler. Any other error status
                    // is parsed from the response into an APIError, and its message is shown.
                    if (response.code() == 401) {
                        handleAuthorizationFailed()
                    } else {
                        val apiError: APIError = ErrorUtils.parseError(response)
                        showAPIErrorDialog(apiError.message)
                    }
                }
            }, { error ->
                dismissLoader()
                // Failures that reach the error callback carry no HTTP response, so only the
                // generic error dialog is shown.
                showErrorDialog()
            })

    }

    private fun fetchPatientTestimonials() {

        val apiService = RetrofitApiClient.createService(ApiInterface::class.java)
        // Runs without the loader. Unsuccessful responses and errors show no dialog, so the
        // testimonials list keeps whatever visibility the layout gives it.
        disposableTestimonials =
            apiService.getDoctorTestimonials(mDoctor.doctor_id ?: "")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    if (response.isSuccessful) {
                        mDoctorTestimonialsList = response.body()?.result ?: arrayListOf()
                        setUpTestimonialsList()
                    }
                }, { })

    }

    private fun setUpTestimonialsList() {
        // Dot indicator sizing: spacing is margin_3 and the gap between dots is twice that. For
        // example, if margin_3 resolves to 8px, the dots are 16px apart. The same gray is passed
        // for both dot colors.
        val defaultSpacing = resources.getDimensionPixelSize(R.dimen.margin_3)
        val dotSpacing = resources.getDimensionPixelSize(R.dimen.margin_3) * 2
        val dotRadius = resources.getDimensionPixelSize(R.dimen.margin_6)
        val normalColor = ContextCompat.getColor(this, R.color.gray)

        // An empty list hides the carousel. Otherwise a PagerSnapHelper makes it page one
        // testimonial at a time.
        if (mDoctorTestimonialsList.isNullOrEmpty()) {
            recyclerViewPatientTestimonials?.visibility = View.GONE
        } else {
            val pagerSnapHelper = PagerSnapHelper()
            pagerSnapHelper.attachToRecyclerView(recyclerViewPatientTestimonials)
            recyclerViewPatientTestimonials?.adapter = PatientTestimonialsAdapter(mDoctorTestimonialsList)
            recyclerViewPatientTestimonials?.addItemDecoration(
                DotsIndicatorDecoration(
                    defaultSpacing, dotSpacing, dotRadius, normalColor, normalColor
                )
            )
            recyclerViewPatientTestimonials?.visibility = View.VISIBLE
        }

    }

    private fun setUpDataWithView() {

        // A non-empty logo URL is loaded into the clinic image. Otherwise the app icon is used,
        // except in the soldarelConnect flavor, where the image is left as the layout sets it.
        if (!mClinic?.logo.isNullOrEmpty())
            Glide.with(this)
                .load(mClinic?.logo)
                .into(imageViewClinicPic)
        else
            // build-time app type compared against the default platform
            if (BuildConfig.FLAVOR != "soldarelConnect"){
                Glide.with(this)
                    .load(R.drawable.app_icon)
                    .into(imageViewClinicPic)
            }

        textViewClinicName?.text = mClinic?.name
        // The clinic's mobile is shown in textViewLandline and its landline in textViewLandline2.
        // Each view is hidden when its value is null or empty.
        if (!mClinic?.mobile.isNullOrEmpty()){
            textViewLandline?.text = mClinic?.mobile
        }else{
            textViewLandline?.visibility = View.GONE
        }

        if (!mClinic?.landline.isNullOrEmpty()){
            textViewLandline2?.text = mClinic?.landline
        }else{
            textViewLandline2?.visibility = View.GONE
        }


        // When both numbers are present and equal, the second view is hidden so the same number is
        // not listed twice. For example, a mobile of 555 and a landline of 555 leave only
        // textViewLandline visible.
        if(!mClinic?.mobile.isNullOrEmpty()){

            if(!mClinic?.landline.isNullOrEmpty()){
                if (mClinic?.mobile == mClinic?.landline){
                    textViewLandline2?.visibility = View.GONE
                }
            }
        }


        if (!mClinic?.email.isNullOrEmpty()){
            textViewMail?.text = mClinic?.email
        }else{
            textViewMail?.visibility = View.GONE
        }

        // The website and social links come from the fetched DoctorDetails, not the clinic model.
        // Each icon is visible only when its link is non-empty.
        if (!mDoctorDetails.website_url.isNullOrEmpty()){
            textViewWebsite?.text = mDoctorDetails.website_url
        }else{
            textViewWebsite?.visibility = View.GONE
        }

        if (!mDoctorDetails.twitter.isNullOrEmpty()){
            imageViewTwitter?.visibility = View.VISIBLE
        }else{
            imageViewTwitter?.visibility = View.GONE
        }
        if (!mDoctorDetails.facebook.isNullOrEmpty()){
            imageViewFacebook?.visibility = View.VISIBLE
        }else{
            imageViewFacebook?.visibility = View.GONE
        }

        if (!mDoctorDetails.instagram.isNullOrEmpty()){
            imageViewInstagram?.visibility = View.VISIBLE
        }else{
            imageViewInstagram?.visibility = View.GONE
        }

        if (!mDoctorDetails.linkedin.isNullOrEmpty()){
            imageViewLinkedIn?.visibility = View.VISIBLE
        }else{
            imageViewLinkedIn?.visibility = View.GONE
        }


        if (!mDoctorDetails.youtube_channel.isNullOrEmpty()){
            imageViewYoutube?.visibility = View.VISIBLE
        }else{
            imageViewYoutube?.visibility = View.GONE
        }


        // Listeners are set even on hidden icons. Twitter, Instagram and YouTube open in their own
        // app when it is installed, by pinning the view intent to that package. Otherwise they
        // open in WebViewActivity with a titled page.
        imageViewTwitter?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            if (AppAndroidUtils.appInstalledOrNot(this,"com.twitter.android")){
                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(mDoctorDetails.twitter))
                intent.setPackage("com.twitter.android")
                startActivity(intent)
            }else{
                startActivity(WebViewActivity.getIntent(this, mDoctorDetails.twitter,getString(R.string.hint_twitter)))
            }

        }

        // Facebook always opens in WebViewActivity, with no check for an installed app.
        imageViewFacebook?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            startActivity(WebViewActivity.getIntent(this, mDoctorDetails.facebook,getString(R.string.hint_facebook)))
        }

        imageViewInstagram?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            if (AppAndroidUtils.appInstalledOrNot(this,"com.instagram.android")){
                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(mDoctorDetails.instagram))
                intent.setPackage("com.instagram.android")
                startActivity(intent)
            }else{
                startActivity(WebViewActivity.getIntent(this, mDoctorDetails.instagram,getString(R.string.hint_instagram)))
            }
        }

        imageViewLinkedIn?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            // This view intent is not pinned to a package. If getPackageInfo throws, the exception
            // is printed and nothing opens.
            if (AppAndroidUtils.appInstalledOrNot(this,"com.linkedin.android")){
                try {
                    val appPackageName = "com.linkedin.android"
                    packageManager.getPackageInfo(appPackageName, 0)
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse(mDoctorDetails.linkedin))
                    startActivity(intent)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }else{
                startActivity(WebViewActivity.getIntent(this, mDoctorDetails.linkedin,getString(R.string.hint_linkedin)))
            }
        }

        imageViewYoutube?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            if (AppAndroidUtils.appInstalledOrNot(this,"com.google.android.youtube")){
                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(mDoctorDetails.youtube_channel))
                intent.setPackage("com.google.android.youtube")
                startActivity(intent)
            }else{
                startActivity(WebViewActivity.getIntent(this, mDoctorDetails.youtube_channel,getString(R.string.hint_youtube)))
            }
        }

        // The Follow Us heading and its container are hidden only when all five links are null or
        // empty.
        if (mDoctorDetails.twitter.isNullOrEmpty() && mDoctorDetails.facebook.isNullOrEmpty() &&
            mDoctorDetails.instagram.isNullOrEmpty() && mDoctorDetails.linkedin.isNullOrEmpty() &&
            mDoctorDetails.youtube_channel.isNullOrEmpty()){
            textViewFollowUs?.visibility = View.GONE
            llFollowUs?.visibility = View.GONE
        }else{
            textViewFollowUs?.visibility = View.VISIBLE
            llFollowUs?.visibility = View.VISIBLE
        }

        val defaultSpacing = resources.getDimensionPixelSize(R.dimen.margin_3)
        val dotSpacing = resources.getDimensionPixelSize(R.dimen.margin_3) * 2
        val dotRadius = resources.getDimensionPixelSize(R.dimen.margin_6)
        val normalColor = ContextCompat.getColor(this, R.color.gray)


        // The picture carousel is set up like the testimonials one. This activity is passed as the
        // click listener, so taps reach onListItemClick.
        if (mDoctorDetails.pictures.isNullOrEmpty()) {
            recyclerViewDoctorTrending?.visibility = View.GONE
        } else {
            val pagerSnapHelper = PagerSnapHelper()
            pagerSnapHelper.attachToRecyclerView(recyclerViewDoctorTrending)
            recyclerViewDoctorTrending?.adapter =
                ClinicImagesAdapter(mDoctorDetails.pictures ?: arrayListOf(),this)
            recyclerViewDoctorTrending?.addItemDecoration(
                DotsIndicatorDecoration(
                    defaultSpacing, dotSpacing, dotRadius, normalColor, normalColor
                )
            )
            recyclerViewDoctorTrending?.visibility = View.VISIBLE
        }

        // The scroll view is revealed last, so the content appears only after the doctor info has
        // been applied.
        scrollView?.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Builds the launch intent. The extra keys here are the ones onCreate reads, and both
         * models go in as parcelables.
         */
        fun getIntent(activity: Context,clinic: GetClinicListResponse,doctor:ChildDoctor): Intent {
            val intent = Intent(activity, ClinicProfileActivity::class.java)
            intent.putExtra("MODEL", clinic)
            intent.putExtra("child_doctor", doctor)
            return intent
        }
    }

    // Opens the full-screen viewer with the whole pictures list and the tapped item's own position
    // field, so the viewer can start at that picture. The forward transition plays afterwards.
    override fun onListItemClick(item: DoctorPictures) {
        val activity: Activity = this
        startActivity(
            ImageFullScreenActivity.getIntent(
                activity,
                mDoctorDetails.pictures,
                item.position
            )
        )
        startFwdAnimation(activity)
    }

    fun onCancelButtonClick(view: View) {
        // Routes through the overridden onBackPressed so the back animation also plays.
        onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing drops any response that arrives after the activity is destroyed. Fetching starts
        // only in onCreate, so a request still running when the user leaves answers on return.
        disposableDoctorInfo?.dispose()
        disposableTestimonials?.dispose()
        // dismissLoader also runs here in case the activity is destroyed while the doctor info
        // loader is still showing.
        dismissLoader()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The back transition is started after the default back handling has run.
        startBackAnimation(this)
    }
}
