/*
 * Collects a new patient's name, gender, birth date, relation, optional mobile number and photo,
 * checks them, and posts them to the server as a child of the logged-in user. A successful add
 * then runs a chain: the Firebase instance token is fetched, the child is signed in to (or created
 * in) Firebase Auth, its users node is written, and the resulting uid is sent back to the server
 * before the screen finishes with RESULT_OK. A picked photo is uploaded first through
 * AWSFileUtils, whose callback stores the URL that the next save sends. The dateOfBirth and
 * imageUrl fields carry state between the pickers and the save handler.
 */
package com.soldarel.connect.activity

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
import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.aws.AWSFileUtils
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.chat.utils.ChatPreferencesManager
import com.soldarel.connect.chat.utils.FireConstants
import com.soldarel.connect.chat.utils.FirebaseUserHelper
import com.soldarel.connect.imagepicker.model.Config
import com.soldarel.connect.imagepicker.ui.imagepicker.ImagePicker
import com.soldarel.connect.model.CommonResponse
import com.soldarel.connect.model.dashboard.AddPatientRequest
import com.soldarel.connect.model.dashboard.AddPatientResponse
import com.soldarel.connect.model.dashboard.Child
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.dashboard.UpdateChild
import com.soldarel.connect.model.dashboard.UpdateChildRequest
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.NetworkUtilities
import com.soldarel.connect.util.SharedPreferenceManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_add_patient.*
import pub.devrel.easypermissions.EasyPermissions
import retrofit2.Response
import timber.log.Timber

class AddPatientActivity : BaseActivity(), EasyPermissions.PermissionCallbacks, AWSFileUtils.OnAwsImageUploadListener {

    /**
     * Request code given to EasyPermissions for the storage permission prompt.
     */
    private val WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 112
    /**
     * Request code given to ImagePicker; onActivityResult acts only on results that carry it.
     */
    private val REQUEST_IMAGE_CAPTURE = 111

    /**
     * Kept so onStop can dispose the add-child call; the later Firebase-uid update call is not
     * stored here.
     */
    private var disposableAddChild: Disposable? = null

    /**
     * Set in onCreate; used to sign the new child in to, or register it with, Firebase Auth.
     */
    var loginAuth: FirebaseAuth? = null

    /**
     * Stays empty until an upload reports success in onSuccess, so a save without a photo sends an
     * empty profile_image.
     */
    private var imageUrl = ""
    /**
     * Filled from the radio group only at save time.
     */
    private var gender = ""


    /**
     * Holds either the select_date_of_birth placeholder text or a yyyy-MM-dd string such as
     * "2010-03-07"; the save check and the picker both compare it with the placeholder by exact
     * string equality.
     */
    var dateOfBirth = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_patient)

        // Must be set before loginInUserInFirebaseDatabase runs, because its calls go through safe
        // calls and would silently do nothing on null.
        loginAuth = FirebaseAuth.getInstance()

        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        setUpActivityToolBar(getString(R.string.add_patient))
        // Leaves neither gender preselected, so the save check forces an explicit choice.
        radioGroupGender?.apply {
            clearCheck()
        }
        startFwdAnimation(this)
        // The placeholder text marks "no date chosen yet".
        dateOfBirth = getString(R.string.select_date_of_birth)
        setRelationsToSpinner(AppAndroidUtils.getRelationList())
        textViewDob.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                AppAndroidUtils.hideKeyboard(this@AddPatientActivity)
                // The picker opens on today's date unless a date was chosen before.
                var selectedYear = Calendar.getInstance().get(Calendar.YEAR)
                var selectedMonth = Calendar.getInstance().get(Calendar.MONTH)
                var selectedDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

                if (dateOfBirth.length > 0 && dateOfBirth != getString(R.string.select_date_of_birth)) {

                    // Reopens the picker at the earlier choice: "2010-03-07" gives year 2010,
                    // month index 2 (Calendar months start at 0) and day 7.
                    selectedYear = dateOfBirth.split("-")[0].toInt()
                    selectedMonth = dateOfBirth.split("-")[1].toInt() - 1
                    selectedDay = dateOfBirth.split("-")[2].toInt()
                }
                val datePickerDialog = DatePickerDialog(this@AddPatientActivity, object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(p0: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                        // Zero-pads the parts, e.g. monthOfYear 2 becomes "03" and dayOfMonth 7
                        // becomes "07", so the label reads 07/03/2010 while the stored value is
                        // 2010-03-07.
                        var monthNumber: String = "${monthOfYear + 1}"
                        if (monthOfYear < 9) {
                            monthNumber = "0${monthOfYear + 1}"
                        }

                        var dayNumber: String = "$dayOfMonth"
                        if (dayOfMonth < 10) {
                            dayNumber = "0$dayOfMonth"
                        }

                        textViewDob.text = dayNumber + "/" + monthNumber + "/" + year
                        dateOfBirth = "$year-$monthNumber-$dayNumber"
                        // Elapsed Age
                        var calc = Calendar.getInstance();
                        // Sets year, zero-based month and day; the time of day stays at the
                        // current time.
                        calc[year, monthOfYear] = dayOfMonth
                        var date = calc.time;
                        var age = AppAndroidUtils.calculateAge(date);
                        // The pair is combined as first * 12 + second, so first 18 and second 1
                        // gives 217 and shows the mobile field, while exactly 216 hides it.
                        if (age.first * 12 + age.second > 216) {
                            editTextMobile.visibility = View.VISIBLE
                        } else {
                            editTextMobile.visibility = View.GONE
                        }
                    }
                }, selectedYear, selectedMonth, selectedDay)
                val datePicker = datePickerDialog.datePicker
                // Caps the picker at the current moment so no future birth date can be picked.
                datePicker.maxDate = Calendar.getInstance().timeInMillis
                datePickerDialog.show()
            }
        })
    }

    private fun setRelationsToSpinner(relations: MutableList<String>) {
        // Inserts a hint row, built from the logged-in user's name, at index 0 of the passed list
        // itself; the save check recognises this row by the word "Relation".
        relations.add(0, getString(R.string.hint_relation_with) + " " + SharedPreferenceManager.getUserInfo(this@AddPatientActivity).name)

        val adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, relations) {
            // Hides only the drop-down row for the hint, so the hint cannot be picked from the
            // list but is still what the closed spinner shows at first.
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                if (position == 0) {
                    // Hide the hint entry from the drop-down list
                    view.visibility = View.GONE
                } else {
                    view.visibility = View.VISIBLE
                }
                return view
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinnerRelation.adapter = adapter

    }

    /**
     * Runs the checks in order; the first one that fails shows a toast and stops the save.
     */
    fun onSaveButtonClick(view: View) {

        val firstName = editTextFirstName.text

        // Trimming first means a name of only spaces counts as empty.
        if (TextUtils.isEmpty(firstName.trim().toString())) {
            showToast("Please enter first name")
            return
        }

        val lastName = editTextLastName.text

        if (TextUtils.isEmpty(lastName.trim().toString())) {
            showToast("Please enter last name")
            return
        }

        if (!radioMale.isChecked && !radioFemale.isChecked) {
            showToast(getString(R.string.error_valid_gender))
            return
        }

        if (dateOfBirth == getString(R.string.select_date_of_birth)) {
            showToast(getString(R.string.error_dob))
            return
        }

        // Case-insensitive match on "Relation" detects the hint row; any relation label containing
        // that word would be rejected the same way.
        if (spinnerRelation.selectedItem.toString().contains("Relation", true)) {
            showToast(getString(R.string.error_select_relation))
            return
        }

        // The earlier check guarantees one button is checked, so anything other than radioMale
        // means female.
        gender = if (radioGroupGender.checkedRadioButtonId == R.id.radioMale) {
            getString(R.string.male)
        } else {
            getString(R.string.female)
        }
        val relation = spinnerRelation.selectedItem.toString()
        // Full name is the trimmed first name, a single space, then the trimmed last name.
        val name = editTextFirstName.text.trim().toString() + " " + editTextLastName.text.trim().toString()
        // Read whether or not the field is currently visible.
        val mobile = editTextMobile.text.trim().toString()

        callAddPatientApi(relation, name, imageUrl, gender, dateOfBirth, mobile)
    }

    /**
     * Network availability is checked before anything is built or shown.
     */
    private fun callAddPatientApi(relation: String, name: String, profile_pic: String, gender: String, dateOfBirth: String, mobile: String) {
        if (!NetworkUtilities.isInternet(this@AddPatientActivity)) {
            showToast(getString(R.string.hint_networkError))
            return
        }

        // The yyyy-MM-dd birth date is converted by AppAndroidUtils into the UTC form the request
        // carries.
        val addPatientRequest = AddPatientRequest(child = Child(dob = AppAndroidUtils.getUTCDateFromyyyyMMdd(dateOfBirth),
                gender = gender,
                name = name,
                profile_image = profile_pic,
                relation = relation, phone_number = mobile))

        // The loader stays up through the whole Firebase chain and is dismissed by whichever
        // branch ends it.
        showLoader()
        // subscribeOn puts the request on the io scheduler; observeOn brings results back to the
        // main thread, where the toasts and the finish happen.
        disposableAddChild = RetrofitApiClient.createService(ApiInterface::class.java)
                .callAddPatient(userId = SharedPreferenceManager.getUserId(this@AddPatientActivity), addPatientRequest = addPatientRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer { response: Response<AddPatientResponse> ->

                    if (response.isSuccessful) {
                        // Save On Firebase
                        saveChildOnFirebase(response)
                    } else {
                        // HTTP 401 goes to the base class's authorization handler; any other error
                        // body is parsed into a message for the toast.
                        if (response.code() == 401) { //handle authorization failed here
                            dismissLoader()
                            handleAuthorizationFailed()
                        }
                        else {
                            //handle error here
                            dismissLoader()
                            val error = ErrorUtils.parseError(response)
                            showToast(error.message)

                        }
                    }

                }, Consumer { throwable ->
                    //handle error here
                    showToast(getString(R.string.error_server_error_message))
                    // Reached on a network or conversion failure rather than an HTTP error status.
                    dismissLoader()
                })

    }

    /**
     * Fetches the Firebase instance token needed for the child's users record before any sign-in
     * is tried.
     */
    private fun saveChildOnFirebase(addPatientResponse: Response<AddPatientResponse>) {

        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // The failure is only logged, and the chain stops here.
                        Timber.e("getInstanceId failed")
                        return@OnCompleteListener
                    }
                    var fcmToken: String? = null

                    // Get new Instance ID token
                    task.result?.let {
                        fcmToken = it.token
                    }
                    // With no token the child is already added on the server, so chat setup is
                    // skipped and the screen closes with the server's message.
                    if (fcmToken.isNullOrEmpty()) {
                        dismissLoader()
                        showToast(addPatientResponse.body()?.message)
                        setResult(Activity.RESULT_OK)
                        finish()
                        return@OnCompleteListener
                    }

                    // The non-null assertion holds because isNullOrEmpty returned false just
                    // above.
                    loginInUserInFirebaseDatabase(addPatientResponse, fcmToken!!)

                })
    }

    /**
     * Tries to sign in with an email built from the child id and the child's chat secret, and
     * creates the account when sign-in fails; either way the users node is written and the uid is
     * sent on to updateFirebaseIdOnServer.
     */
    private fun loginInUserInFirebaseDatabase(addPatientResponse: Response<AddPatientResponse>, fcmToken: String) {

        val loggedUserInfo = Children()
        loggedUserInfo.id = addPatientResponse.body()?.child?.id
        loggedUserInfo.name = addPatientResponse.body()?.child?.name
        loggedUserInfo.profile_image = addPatientResponse.body()?.child?.profile_image

        val userInfo = SharedPreferenceManager.getUserInfo(this@AddPatientActivity)

        // For a child id of 42 this gives "42_patient", or "42_patient_release" when the build
        // type is staging; the domain is appended at the call.
        var loginEmailId = "${loggedUserInfo.id}_patient"
        if (BuildConfig.BUILD_TYPE.equals("staging")) {
            loginEmailId = "${loggedUserInfo.id}_patient_release"
        }
        // The password is the child's chat secret from the server, not derived from the id
        val chatSecret = addPatientResponse.body()?.child?.chat_secret ?: ""

        // Any sign-in failure, not only a missing account, leads to the create attempt below.
        loginAuth?.signInWithEmailAndPassword("$loginEmailId@soldarel.in", chatSecret)?.addOnCompleteListener({ task:
                                                                                                                Task<AuthResult> ->
            if (task.isSuccessful) {
                val authResult = task.result
                // Falls back to an empty uid if the result has no user.
                val loggedUID = authResult?.user?.uid ?: ""

                val mHashMap = FirebaseUserHelper.getUserInfoHashMap(loggedUserInfo, loggedUID, userInfo, fcmToken)
                // The local save and the server update run only once the users write reports
                // success.
                FireConstants.usersRef.child(loggedUID).updateChildren(mHashMap).addOnSuccessListener(OnSuccessListener<Void> {
                    FirebaseUserHelper.checkUserIsExitNotExitThenSave(FirebaseUserHelper.getUserInfo(loggedUserInfo, loggedUID, userInfo))
                    updateFirebaseIdOnServer(addPatientResponse, loggedUserInfo, loggedUID)
                })

            } else {
                // Uses the same email and chat secret as the failed sign-in.
                loginAuth?.createUserWithEmailAndPassword("$loginEmailId@soldarel.in", chatSecret)?.addOnCompleteListener { createTask ->
                    if (createTask.isSuccessful) {
                        Timber.e("FCM register == created")
                        val authResult = createTask.result
                        val loggedUID = authResult?.user?.uid ?: ""
                        val mHashMap = FirebaseUserHelper.getUserInfoHashMap(loggedUserInfo, loggedUID, userInfo, fcmToken)
                        FireConstants.usersRef.child(loggedUID).updateChildren(mHashMap).addOnSuccessListener(OnSuccessListener<Void> {
                            FirebaseUserHelper.checkUserIsExitNotExitThenSave(FirebaseUserHelper.getUserInfo(loggedUserInfo, loggedUID, userInfo))
                            updateFirebaseIdOnServer(addPatientResponse, loggedUserInfo, loggedUID)
                        })
                    } else {
                        Timber.e("FCM register == Failed")
                        dismissLoader()
                        // Marks the chat token as not saved, but the child is still reported as
                        // added and the screen closes.
                        ChatPreferencesManager.setTokenSaved(false)
                        showToast(addPatientResponse.body()?.message)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
        })
    }

    /**
     * Sends the Firebase uid back to the server under the parent and child ids; success or error,
     * the screen closes with the add response's message and RESULT_OK.
     */
    internal fun updateFirebaseIdOnServer(addPatientResponse: Response<AddPatientResponse>, loggedUserInfo: Children, loggedUID: String?) {
        val userId = SharedPreferenceManager.getUserId(this@AddPatientActivity)
        val request = UpdateChildRequest(updateChild = UpdateChild(firebase_uid = loggedUID))

        // An absent child id is sent as an empty string.
        RetrofitApiClient.createService(ApiInterface::class.java).callUpdateChildForFirebase(parentId = userId, childId = loggedUserInfo.id
                ?: "", updateChildRequest = request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response: Response<CommonResponse<Any>> ->

                    dismissLoader()
                    // The response status is not checked; any reply ends the flow as done.
                    showToast(addPatientResponse.body()?.message)
                    setResult(Activity.RESULT_OK)
                    finish()


                }, { throwable ->
                    Timber.e(throwable)
                    // The child was added all the same
                    dismissLoader()
                    showToast(addPatientResponse.body()?.message)
                    setResult(Activity.RESULT_OK)
                    finish()
                })

    }


    private fun openDashboardActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        startFwdAnimation(this)
    }

    fun onProfilePicImageViewClick(view: View) {
        selectImage()
    }


    /**
     * The picker opens only once WRITE_EXTERNAL_STORAGE is granted; otherwise permission is
     * requested and onPermissionsGranted comes back here.
     */
    private fun selectImage() {
        val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *perms)) {
            // Multiple mode with a max size of 1 lets the picker show its limit message instead of
            // accepting a second image.
            ImagePicker.with(this@AddPatientActivity)
                    .setFolderMode(true)
                    .setFolderTitle("Album")
                    .setRootDirectoryName(Config.ROOT_DIR_DCIM)
                    .setDirectoryName("Profile Photo")
                    .setMultipleMode(true)
                    .setShowNumberIndicator(true)
                    .setMaxSize(1)
                    .setLimitMessage("You can not select multiple images")
                    .setRequestCode(REQUEST_IMAGE_CAPTURE)
                    .start()
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.msg_runtime_permission),
                    WRITE_EXTERNAL_STORAGE_REQUEST_CODE, *perms)
        }
    }

    /**
     * Retries the pick; requestCode and perms are not inspected.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String?>) {
        selectImage()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String?>) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding to EasyPermissions is what makes onPermissionsGranted and onPermissionsDenied
        // get called.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Offline, the pick is dropped with a toast instead of starting an upload.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {
            if (!NetworkUtilities.isInternet(this)) {
                showToast(getString(R.string.error_image_upload))
                return
            } else {
                try {
                    // Get a list of picked images
                    val images = ArrayList<String>()
                    ImagePicker.getImages(data)?.forEach {
                        images.add(it.path)
                    }
                    if (!images.isNullOrEmpty()) {

                        // Only the first picked path is uploaded; this activity receives the
                        // result through onSuccess, onError and the progress callbacks.
                        AWSFileUtils(this@AddPatientActivity, images[0], this@AddPatientActivity).beginUpload()
                    }
                } catch (e: Exception) {
                    // Any exception while reading the picker result or starting the upload is
                    // printed and otherwise ignored.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The stored URL is what the next save sends as profile_image.
     */
    override fun onSuccess(imgUrl: String) {
        imageUrl = imgUrl
        loadCircularImage(imgUrl, imageViewProfilePic)
    }

    override fun onError(errorMsg: String) {
        showToast(errorMsg)
    }

    override fun showProgressDialog() {
        showLoader()
    }

    override fun hideProgressDialog() {
        dismissLoader()
    }

    fun onCancelButtonClick(view: View) {
        onBackPressed()
    }

    /**
     * Disposing stops the add-child callback from running after the screen stops; the Firebase and
     * uid-update callbacks are not cancelled here.
     */
    override fun onStop() {
        super.onStop()
        disposableAddChild?.dispose()
        dismissLoader()
    }

    /**
     * The reverse transition runs after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }

}
