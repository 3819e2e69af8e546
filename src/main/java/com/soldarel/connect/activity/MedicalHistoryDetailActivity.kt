/*
 * Shows a swipeable pager of medical history records passed in through the launching intent, with
 * one detail fragment per record. On each page change it updates the counter, the date and whether
 * the delete button is shown. The delete button asks for confirmation, calls the delete API for
 * the current record, and closes with RESULT_OK when the call succeeds. The download button first
 * checks for storage permission through EasyPermissions, then downloads the current record's file
 * and opens it. The current page index, kept in selectedPosition and the pager, ties these actions
 * to one record.
 */
package com.soldarel.connect.activity

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager.OnPageChangeListener
import com.soldarel.connect.R
import com.soldarel.connect.adapters.DoctorPagerAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.fragments.MedicalHistoryDetailFragment
import com.soldarel.connect.model.medicalHistory.HistoryData
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.AppAndroidUtils.Companion.getDateFromUTC
import com.soldarel.connect.util.AppAndroidUtils.Companion.hideKeyboard
import com.soldarel.connect.util.AppAndroidUtils.Companion.isNetWorkAvailableNoMsg
import com.soldarel.connect.util.AppAndroidUtils.Companion.openAlertDialog
import com.soldarel.connect.util.SharedPreferenceManager
import com.soldarel.connect.util.file.DownloadFile
import com.soldarel.connect.util.file.FileOpen
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.activity_medical_history_detail.*
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements the EasyPermissions callbacks so that the result forwarded from
 * onRequestPermissionsResult comes back to onPermissionsGranted or onPermissionsDenied.
 */
class MedicalHistoryDetailActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * Holds the subscription created by callDeleteRecordApi for the pending delete request.
     */
    private var disposableDeleteRecords: Disposable? = null

    private lateinit var pagerAdapter: DoctorPagerAdapter
    /**
     * Index of the record on screen; it is set from the intent and then updated by onPageSelected,
     * and the delete confirmation reads it.
     */
    private var selectedPosition = 0
    private var childId = ""
    private lateinit var recordsList: ArrayList<HistoryData>

    companion object {
        private const val ARG_SELECTED_POSITION = "ARG_SELECTED_POSITION"
        private const val ARG_IS_RECORDS = "ARG_IS_RECORDS"
        private const val ARG_RECORDS = "ARG_RECORDS"
        // Builds the launch intent; the "child_id" key is a literal rather than a constant, so it
        // must match the key read in setUpDataWithView.
        fun getIntent(
            activity: Activity,
            childId: String,
            selectedPosition: Int,
            list: ArrayList<HistoryData>,
            isFromRecord: Boolean,
        ): Intent {
            val intent = Intent(activity, MedicalHistoryDetailActivity::class.java)
            intent.putExtra("child_id", childId)
            intent.putExtra(ARG_SELECTED_POSITION, selectedPosition)
            intent.putExtra(ARG_IS_RECORDS, isFromRecord)
            intent.putParcelableArrayListExtra(ARG_RECORDS, list)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medical_history_detail)

        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        val extras = intent.extras
        childId = extras?.getString("child_id") ?: ""

        // Falls back to the first page when the intent has no position extra.
        selectedPosition = intent?.getIntExtra(ARG_SELECTED_POSITION, 0) ?: 0
        val isFromRecords: Boolean = intent?.getBooleanExtra(ARG_IS_RECORDS, false) ?: false
        // A missing list extra becomes an empty list.
        recordsList = intent?.getParcelableArrayListExtra(ARG_RECORDS) ?: arrayListOf()
        // The title is taken from the first record only and is never changed on swipe, so every
        // page shows the same record type.
        textViewRecordType.text = recordsList[0].record_type ?: ""

        // Only records uploaded by the user can be deleted when opened from the records screen
        if (isFromRecords) {
            // uploaded_by_user is a nullable Boolean; null counts as not uploaded by the user, so
            // the button stays hidden.
            if (recordsList[selectedPosition].uploaded_by_user == true) {
                imageViewDeleteRecord.visibility = VISIBLE
            } else {
                imageViewDeleteRecord.visibility = GONE
            }
        } else {
            imageViewDeleteRecord.visibility = GONE
        }

        // Creates one fragment per record in list order, so a pager index is also a recordsList
        // index.
        val fragments = ArrayList<Fragment>()
        for (data in recordsList) {
            val fragment: MedicalHistoryDetailFragment = MedicalHistoryDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable("MODEL", data)
            fragment.arguments = bundle
            fragments.add(fragment)
        }
        viewPagerMedicalHistory?.removeAllViews()
        viewPagerMedicalHistory?.invalidate()
        pagerAdapter = DoctorPagerAdapter(supportFragmentManager, fragments)
        viewPagerMedicalHistory?.adapter = pagerAdapter
        // Example: opening at selectedPosition 2 with 5 records shows page 3 and the counter "3 /
        // 5".
        viewPagerMedicalHistory?.currentItem = selectedPosition
        textViewCount?.text = "${selectedPosition.plus(1)} / ${fragments.size}"

        val testDate = recordsList[selectedPosition].test_date
        // When the record has no date, the date view keeps its layout text.
        if (!testDate.isNullOrEmpty()) {
            textViewDate?.text = getDateFromUTC(testDate)
        }

        /* page selected events*/
        viewPagerMedicalHistory?.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
            }

            override fun onPageSelected(selectedPage: Int) {
                selectedPosition = selectedPage
                // Applies the same rule as the initial check: the button is visible only when
                // opened from records and the record was uploaded by the user.
                imageViewDeleteRecord.visibility = if (isFromRecords && recordsList[selectedPage].uploaded_by_user == true) VISIBLE else GONE
                textViewCount?.text = "${selectedPage.plus(1)} / ${fragments.size}"
                val testDate = recordsList[selectedPage].test_date

                // Unlike the initial setup, a record with no date clears the previous page's date.
                textViewDate?.text = if (testDate.isNullOrEmpty()) "" else getDateFromUTC(testDate)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        /* delete record button click*/
        if (recordsList[selectedPosition].record_type.equals(
                "Medical-certificate",
                true
            ) || recordsList[selectedPosition].record_type.equals("Leave-certificate", true)
        ) {
            // Certificates and prescriptions hide the button for the record opened first, over the
            // upload check above; this runs once, so after a swipe only the rule in onPageSelected
            // applies.
            imageViewDeleteRecord.visibility = GONE
        } else if (recordsList[selectedPosition].record_type.equals("Prescription", true)) {
            imageViewDeleteRecord.visibility = GONE
        }

        imageViewDeleteRecord.setOnClickListener {
            // The delete request is sent only from the dialog's positive button.
            openAlertDialog(
                this,
                getString(R.string.popup_delete_record_title),
                getString(R.string.popup_delete_record_msg),
                object : AppAndroidUtils.Companion.OnAlertDialogSelectListener {
                    override fun onPositiveButtonClick() {
                        if (isNetWorkAvailableNoMsg()) {
                            // Reads selectedPosition when the user confirms, so the record deleted
                            // is the one on screen at that moment; a null id is sent as an empty
                            // string.
                            callDeleteRecordApi(
                                SharedPreferenceManager.getUserId(this@MedicalHistoryDetailActivity),
                                childId,
                                recordsList[selectedPosition].id ?: ""
                            )
                        } else {
                            showNoInternetDialog()
                        }
                    }
                })
        }

        /* On back button click */
        llBack?.setOnClickListener {
            hideKeyboard(this@MedicalHistoryDetailActivity)
            onBackPressed()
        }
    }

    /**
     * Shows the loader, runs the request on the IO scheduler and handles the response on the main
     * thread; every outcome dismisses the loader.
     */
    fun callDeleteRecordApi(parentId: String, childId: String, recordId: String) {
        showLoader()
        val apiInterface =
            RetrofitApiClient.createService(ApiInterface::class.java)
        disposableDeleteRecords = apiInterface.callDeleteRecords(parentId, childId, recordId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    if (response.isSuccessful) {
                        val body = response.body()
                        showToast(body?.message)
                        // RESULT_OK lets the calling screen know that a record was removed before
                        // this screen closes.
                        setResult(RESULT_OK)
                        finish()
                    } else if (response.code() == 401) {
                        // A 401 response goes to the base class's authorization handling instead
                        // of the error dialog.
                        handleAuthorizationFailed()
                    } else {
                        // Other non-success codes have their error body parsed so the server's
                        // message is shown.
                        val errorResponse = ErrorUtils.parseError(response)
                        showAPIErrorDialog(errorResponse.message)
                    }
                    dismissLoader()
                }
            ) { throwable: Throwable? ->
                dismissLoader()
                // Runs for errors thrown by the request itself, such as network failures, and
                // shows a generic error dialog.
                showErrorDialog()
            }
    }

    fun onDashboardButtonClick(view: View) {
        onBackPressed()
    }

    /*  Download button click */
    fun onDownloadButtonClick(view: View) {
        checkStoragePermissionAndDownload()
    }

    /**
     * If External read-write permission
     * is approved by user, then initiate download process else request for permission.
     */
    fun checkStoragePermissionAndDownload() {
        // Download needs write access to external storage.
        val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *perms)) {
            downloadFileFromServer()
        } else {
            // Asks for the permission with a rationale message and request code 112; the answer
            // comes back through onRequestPermissionsResult.
            EasyPermissions.requestPermissions(
                this, getString(R.string.msg_runtime_permission),
                112, *perms
            )
        }
    }

    /**
     * Downloads the file of the current record and opens it.
     */
    private fun downloadFileFromServer() {
        // Uses the pager's current item, which matches selectedPosition after onPageSelected; a
        // record without a file does nothing.
        val file = recordsList[viewPagerMedicalHistory.currentItem].file ?: ""
        if (file.isNotBlank()) {
            try {
                // execute starts the download, and the listener opens the saved file once it
                // succeeds; the catch covers only exceptions thrown while the download is being
                // started, not inside the callback.
                DownloadFile(this,
                    object : DownloadFile.IpdfDownloadListener {
                        override fun onPdfDownloadSuccess(file: File) {
                            FileOpen.openFile(this@MedicalHistoryDetailActivity, file)
                        }
                    }).execute(file)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The request code is not checked, so any granted request starts the download of the current
     * record.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String?>) {
        downloadFileFromServer()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray,
    ) {
        // Forwarding to EasyPermissions is what makes it call onPermissionsGranted or
        // onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }

    /**
     * A denial does nothing, so no download starts and no message is shown.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String?>) {
    }
}
