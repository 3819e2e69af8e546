/*
 * Lets the user attach up to five files (images, videos or PDFs) to a child's records, upload each
 * one through AWSFileUtils, and submit them with a chosen date in one API call. Picked files
 * arrive in onActivityResult and are put into localImagesList, which works as a queue: one file
 * uploads at a time, taken from the end of the list. Each onSuccess adds the returned URL to
 * imagesList, adds its type to fileTypes and starts the next upload. The adapter displays
 * imagesList, so it refreshes as each upload finishes. Save turns the URLs into Record objects and
 * posts them; on success the screen returns RESULT_OK to its caller and closes.
 */
package com.soldarel.connect.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import com.soldarel.connect.R
import com.soldarel.connect.adapters.MultipleRecordsListAdapter
import com.soldarel.connect.aws.AWSFileUtils
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.chat.utils.FileUtils
import com.soldarel.connect.chat.utils.Glide4Engine
import com.soldarel.connect.imagepicker.model.Config
import com.soldarel.connect.imagepicker.model.Image
import com.soldarel.connect.imagepicker.ui.imagepicker.ImagePicker
import com.soldarel.connect.model.CommonResponse
import com.soldarel.connect.model.medicalHistory.AddRecordRequest
import com.soldarel.connect.model.medicalHistory.Record
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.NetworkUtilities
import com.soldarel.connect.util.SharedPreferenceManager
import com.soldarel.connect.util.file.AppFileUtils
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_add_records.*
import pub.devrel.easypermissions.EasyPermissions
import retrofit2.Response

class AddRecordsActivity : BaseActivity(), AWSFileUtils.OnAwsImageUploadListener,
    EasyPermissions.PermissionCallbacks {
    /**
     * Built in setUpDataWithView over imagesList itself, so it must be notified whenever that list
     * changes.
     */
    private lateinit var recordsListAdapter: MultipleRecordsListAdapter
    /**
     * Holds the subscription of the add-records request started in callAddRecordApi.
     */
    private var disposableAddRecords: Disposable? = null
    /**
     * Date in year-month-day order that is sent with every record; setUpDataWithView first sets it
     * to today through setSelectedDate.
     */
    private var recordDate = ""
    /**
     * URLs returned by finished uploads; its size drives the five-file limit and it is the list
     * the adapter shows.
     */
    private var imagesList = ArrayList<String>()
    /**
     * Parallel to imagesList: entry i is the type ("PDF", "Video" or "Image") of URL i, because
     * onSuccess appends to both lists together.
     */
    private var fileTypes = ArrayList<String>()
    /**
     * Local paths still waiting to upload; each upload takes the last entry and removes it.
     */
    private var localImagesList = ArrayList<String>()
    /**
     * Given to ImagePicker in selectImage as the images already chosen.
     */
    private var selectedImagesList = ArrayList<Image>()
    private val REQUEST_CODE_DOCUMENT: Int = 126
    private val PICK_GALLERY_REQUEST = 4215
    /**
     * Kind of the latest pick, set in onActivityResult; onSuccess only checks whether it equals
     * "PDF".
     */
    private var selectedFileMimeType = ""
    /**
     * Child whose records are added; stays empty if the launching intent has no "child_id" extra.
     */
    private var childId = ""

    companion object {
        /**
         * The "child_id" key must match the one read in onCreate.
         */
        fun getIntent(activity: Activity, childId: String?): Intent {
            val intent = Intent(activity, AddRecordsActivity::class.java)
            intent.putExtra("child_id", childId)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_records)
        setUpActivityToolBar(getString(R.string.add_records))
        // With no extras at all, childId keeps its empty default.
        intent.extras?.let {
            childId = it.getString("child_id") ?: ""
        }
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        val layoutManager = FlexboxLayoutManager(this@AddRecordsActivity)
        layoutManager.flexWrap = FlexWrap.WRAP
        layoutManager.justifyContent = JustifyContent.CENTER
        recyclerViewRecords.layoutManager = layoutManager
        recordsListAdapter = MultipleRecordsListAdapter(
            imagesList,
            this@AddRecordsActivity
        )
        recyclerViewRecords.adapter = recordsListAdapter

        buttonUploadFile.setOnClickListener {
            // Only finished uploads count here, so files still queued in localImagesList do not
            // count toward the limit.
            if (imagesList.size >= 5) {
                showToast("You can't select more than 5 images.")
            } else {
                showRecordTypeDialog()
            }
        }
        // These are vars so the picker listener can update them and the next dialog opens on the
        // last chosen day.
        val c = Calendar.getInstance()
        var year = c[Calendar.YEAR]
        var month = c[Calendar.MONTH]
        var day = c[Calendar.DAY_OF_MONTH]
        setSelectedDate(day, month, year)

        editTextDate.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this@AddRecordsActivity,
                DatePickerDialog.OnDateSetListener { _, selectedYear, monthOfYear, dayOfMonth ->
                    // Remember the picked date so the dialog reopens on it
                    year = selectedYear
                    month = monthOfYear
                    day = dayOfMonth
                    setSelectedDate(dayOfMonth, monthOfYear, selectedYear)
                },
                year, month, day
            )
            val datePicker = datePickerDialog.datePicker
            val calendar = Calendar.getInstance()
            // Capping at the current moment keeps future days out of the picker.
            datePicker.maxDate = calendar.timeInMillis
            datePickerDialog.show()
        }

        buttonSave.setOnClickListener {
            if (TextUtils.isEmpty(editTextDate.text)) {
                showToast("Please select the date.")
                return@setOnClickListener
            }

            if (imagesList.isEmpty()) {
                showToast("Please select at least 1 record image.")
                return@setOnClickListener
            }
            // One Record per uploaded URL, with its own file type. All of them share the date and
            // the uniqueId.
            val recordList: MutableList<Record> =
                ArrayList()
            val uniqueId: String = SharedPreferenceManager.getUniqueId(this@AddRecordsActivity)
            // Indexing fileTypes by i relies on the two lists always growing together in
            // onSuccess.
            for ((i, url) in imagesList.withIndex()) {
                recordList.add(
                    Record(
                        url, "",
                        "Record", fileTypes[i],
                        AppAndroidUtils.getUTCDateFromyyyyMMdd(recordDate), uniqueId
                    )
                )
            }
            // The user id comes from shared preferences, and childId from the launching intent.
            callAddRecordApi(
                SharedPreferenceManager.getUserId(this@AddRecordsActivity),
                childId,
                recordList
            )
        }
    }

    private fun showRecordTypeDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.txt_capture_image_selection))
        val items = arrayOf(
            "Image & Video",
            "PDF"
        )
        // Index 0 opens the Matisse gallery through selectVideo; index 1 opens the PDF chooser.
        builder.setItems(
            items
        ) { dialog: DialogInterface, which: Int ->
            when (which) {
                0 -> {

                    selectVideo()

                }
                1 -> selectPDFFile()
            }
            dialog.dismiss()
        }
        builder.show()
    }


    private fun selectVideo() {
        // Both storage permissions must be held. Otherwise they are requested with code 112, and
        // onPermissionsGranted opens the gallery once they are granted.
        val checkPermission = EasyPermissions.hasPermissions(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // For example, with 2 files already uploaded, one pick may add at most 3 more. The click
        // check keeps this at 1 or more.
        if (checkPermission) {
            // Matisse accepts any MIME type and caps one pick at the records still allowed (5 in all).
            Matisse.from(this)
                .choose(MimeType.ofAll())
                .countable(true)
                .maxSelectable(5 - imagesList.size)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(Glide4Engine())
                .forResult(PICK_GALLERY_REQUEST);
        } else {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.msg_runtime_permission),
                112,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    private fun selectImage() {
        // Opens ImagePicker in multi-select mode with up to 5 images; its result is handled by the
        // RC_PICK_IMAGES branch of onActivityResult.
        val checkPermission = EasyPermissions.hasPermissions(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (checkPermission) {
            ImagePicker.with(this)
                .setFolderMode(true)
                .setFolderTitle("Album")
                .setRootDirectoryName(Config.ROOT_DIR_DCIM)
                .setDirectoryName("Upload Record")
                .setMultipleMode(true)
                .setShowNumberIndicator(true)
                .setMaxSize(5)
                .setLimitMessage("You can select up to 5 images")
                .setSelectedImages(selectedImagesList)
                .setRequestCode(Config.RC_PICK_IMAGES)
                .start()
        } else {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.msg_runtime_permission),
                112,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }


    }

    private fun selectPDFFile() {
        val mimeTypes = arrayOf("application/pdf")

        // Implicitly allow the user to select a particular kind of data
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
// Filter to show only pdf using its MIME data type.
// To search for all documents available via installed storage providers,
// it would be "*/*".
        intent.type = if (mimeTypes.size == 1) mimeTypes[0] else "*/*"
        if (mimeTypes.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        }
        startActivityForResult(
            Intent.createChooser(intent, "ChooseFile"),
            REQUEST_CODE_DOCUMENT
        )
    }

    /**
     * monthOfYear is zero-based, as DatePicker and Calendar give it, so 1 is added: day 5 with
     * month index 2 is shown as day 5 of month 3, and recordDate gets month 3 before day 5.
     */
    fun setSelectedDate(dayOfMonth: Int, monthOfYear: Int, selectedYear: Int) {
        editTextDate.setText(
            AppAndroidUtils.checkDigit(dayOfMonth)
                .toString() + "/" + AppAndroidUtils.checkDigit(monthOfYear + 1)
                .toString() + "/" + selectedYear
        )

        // The same date is kept in year-month-day order, the form getUTCDateFromyyyyMMdd reads
        // when Save builds the records.
        recordDate =
            "$selectedYear-${AppAndroidUtils.checkDigit(monthOfYear + 1)}-${
                AppAndroidUtils.checkDigit(
                    dayOfMonth
                )
            }"
    }

    private fun callAddRecordApi(userId: String, childId: String, records: List<Record>) {
        // Without a connection the request is never built and the loader is never shown.
        if (!NetworkUtilities.isInternet(this)) {
            showToast(getString(R.string.hint_networkError))
            return
        }
        val addRecordRequest = AddRecordRequest(records)
        showLoader()
        // Work runs on the io scheduler and results are delivered on the main thread, so the
        // toast, setResult and finish calls touch the UI safely.
        disposableAddRecords =
            RetrofitApiClient.createService(
                ApiInterface::class.java
            ).callAddRecords(userId, childId, addRecordRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    Consumer<Response<CommonResponse<Any>>> { response ->
                        if (response.isSuccessful) {
                            showToast(response.body()?.message)
                            val intent = Intent()
                            // The caller receives tab_type 1 along with RESULT_OK.
                            intent.putExtra("tab_type", 1)
                            setResult(Activity.RESULT_OK, intent)
                            finish()

                        } else {
                            // A 401 goes to handleAuthorizationFailed; any other failed status
                            // shows the message parsed from the error body.
                            if (response.code() == 401) {
                                handleAuthorizationFailed()
                            } else {
                                val error = ErrorUtils.parseError(response)
                                showToast(error.message)
                            }
                        }
                        // Dismissed after both the success and the failure branch, and in the
                        // Throwable consumer below.
                        dismissLoader()
                    },
                    Consumer<Throwable> { e ->
                        showToast(getString(R.string.error_server_error_message))
                        dismissLoader()
                    })
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // Opens the gallery for any request code, since both permission requests here use 112.
        selectVideo()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding to EasyPermissions is what makes onPermissionsGranted and onPermissionsDenied
        // get called.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {}
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 100 (Config.RC_PICK_IMAGES) matches setRequestCode in selectImage.
        if (ImagePicker.shouldHandleResult(requestCode, resultCode, data, Config.RC_PICK_IMAGES)) {
            // Collects the picked image paths, then uploads the last one right away; onSuccess
            // takes care of the rest.
            val imagePaths = ArrayList<String>()
            for (image in ImagePicker.getImages(data)) {
                imagePaths.add(image.path)
            }
            localImagesList = imagePaths
            if (localImagesList.isNotEmpty()) {
                uploadFile(File(localImagesList[localImagesList.size - 1]))
                localImagesList.removeAt(localImagesList.size - 1)
                selectedFileMimeType = "Image"
            }
        }
        if (requestCode == REQUEST_CODE_DOCUMENT && resultCode == RESULT_OK && data != null) {
            // Asserts that the returned intent carries a URI.
            val docUri = data.data!!
            val type: String? = contentResolver.getType(docUri)
            // Only content whose MIME type contains "application" is accepted; anything else just
            // shows a toast.
            if (type != null && type.contains("application")) {
                // A document pick replaces the queue with a single path.
                localImagesList = arrayListOf(AppFileUtils.getRealPath(this, docUri))
                if (localImagesList.isNotEmpty()) {
                    uploadFile(File(localImagesList[localImagesList.size - 1]))
                    localImagesList.removeAt(localImagesList.size - 1)
                }
                selectedFileMimeType = "PDF"
            } else {
                AppAndroidUtils.showLongToastMessage(
                    getString(R.string.cannot_open_this_file)
                )
            }
        }
        // Matisse result: its paths are checked before anything is queued.
        if (requestCode == PICK_GALLERY_REQUEST && resultCode == RESULT_OK) {
            val paths: List<String> = Matisse.obtainPathResult(data)
            for (path in paths) {
                // One missing file drops the whole pick, even the paths that do exist.
                if (!FileUtils.isFileExists(path)) {
                    Toast.makeText(this, R.string.image_video_not_found, Toast.LENGTH_SHORT).show()
                    return
                }
            }
            // Marks a gallery pick; each file's own name tells Video from Image when it is uploaded.
            if (FileUtils.isPickedVideo(paths[0])) {
                selectedFileMimeType = "Video"

            } else {
                selectedFileMimeType = "Image"

            }

            // Since the queue is consumed from the end, picks A, B and C upload as C, B, A, and
            // their URLs enter imagesList in that order.
            localImagesList = paths as ArrayList<String>
            if (localImagesList.isNotEmpty()) {
                uploadFile(File(localImagesList[localImagesList.size - 1]))
                localImagesList.removeAt(localImagesList.size - 1)
            }
        }
    }

    private fun uploadFile(externalFile: File) {
        // A new AWSFileUtils is made for each file, with this activity as listener for the upload
        // and progress callbacks below.
        val awsFileUtils: AWSFileUtils = AWSFileUtils(
            this@AddRecordsActivity,
            externalFile.absolutePath,
            this@AddRecordsActivity
        )
        // Uploads are chained: the next one starts only from onSuccess, so one file is in flight
        // at a time.
        awsFileUtils.beginUpload()
    }

    override fun onSuccess(imgUrl: String) {
        // For example, after a pick of three gallery files, the first call adds one URL and leaves
        // two paths queued; the third call empties the queue.
        imagesList.add(imgUrl)
        // PDF picks are tagged "PDF" from the stored kind; for others, the returned URL decides
        // between "Video" and "Image".
        fileTypes.add(if (selectedFileMimeType == "PDF") "PDF" else if (FileUtils.isPickedVideo(imgUrl)) "Video" else "Image")
        recordsListAdapter.notifyDataSetChanged()
        if (localImagesList.isNotEmpty()) {
            uploadFile(File(localImagesList[localImagesList.size - 1]))
            localImagesList.removeAt(localImagesList.size - 1)
        }
    }

    override fun onError(errorMsg: String) {
        // Only shows the message; it starts no further upload, so any paths still queued stay in
        // localImagesList.
        showToast(errorMsg)
    }

    override fun showProgressDialog() {
        // Called by AWSFileUtils around an upload, using the same loader as the API call.
        showLoader()
    }

    override fun hideProgressDialog() {
        dismissLoader()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super, so the slide-down animation replaces the default close transition.
        overridePendingTransition(R.anim.slide_down, R.anim.slide_down_info);

    }
}
