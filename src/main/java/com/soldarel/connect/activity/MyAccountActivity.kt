/*
 * Lets the signed-in user view and edit their profile. The form is filled from user data cached in
 * shared preferences. A profile picture can be picked once storage permission is granted, and it
 * is uploaded through AWSFileUtils. The save button checks the form and sends an update request
 * through Retrofit and RxJava. The userData object is the state every step shares: the upload
 * callback and a successful update both write it back to preferences, and onStop cancels any
 * pending request.
 */
package com.soldarel.connect.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.soldarel.connect.R
import com.soldarel.connect.aws.AWSFileUtils
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.imagepicker.model.Config
import com.soldarel.connect.imagepicker.ui.imagepicker.ImagePicker
import com.soldarel.connect.model.dashboard.UpdateUserProfile
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.model.user.UserUpdate
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.NetworkUtilities
import com.soldarel.connect.util.SharedPreferenceManager
import com.google.android.material.textfield.TextInputEditText

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import pub.devrel.easypermissions.EasyPermissions

class MyAccountActivity : BaseActivity(), EasyPermissions.PermissionCallbacks, AWSFileUtils.OnAwsImageUploadListener {

    /**
     * Kept so that onStop can cancel a profile update that is still running.
     */
    private var disposableUpdateProfile: Disposable? = null
    private var disposableDeleteProfilePic: Disposable? = null
    /**
     * Assigned in onCreate before setUpDataWithView reads it, so any earlier access throws. It is
     * edited in place and saved to preferences only after a successful upload or update.
     */
    private lateinit var userData: Data
    private var dateOfBirth = ""
    private var imageUrl = ""

    companion object {
        fun getIntent(activity: Activity): Intent {
            return Intent(activity, MyAccountActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_account)
        userData = SharedPreferenceManager.getUserInfo(this)
        setUpActivityToolBar(getString(R.string.my_account))
        setUpDataWithView()
        setUpViewListener()
    }

    private fun setUpViewListener() {
        findViewById<RelativeLayout>(R.id.profileBody)?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this@MyAccountActivity)
            selectImage()
        }

        findViewById<View>(R.id.textViewAddress)?.setOnClickListener {
            startActivity(AddressActivity.getIntent(this))
        }

        // A save is attempted only when the network check passes, and validatedEnterData checks
        // the network again right before calling the API.
        findViewById<Button>(R.id.buttonProfile)?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this@MyAccountActivity)
            if (AppAndroidUtils.isNetWorkAvailable()) {
                validatedEnterData()
            }
        }
    }

    /**
     * If the permission is already held, the picker opens with request code 111, which
     * onActivityResult matches. Otherwise permission is requested with code 112, and
     * onPermissionsGranted calls this method again so the picker opens after the grant.
     */
    private fun selectImage() {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            // setMaxSize(1) limits selection to one image even though multiple mode is on.
            ImagePicker.with(this)
                .setFolderMode(true)
                .setFolderTitle("Album")
                .setRootDirectoryName(Config.ROOT_DIR_DCIM)
                .setDirectoryName("Profile Photo")
                .setMultipleMode(true)
                .setShowNumberIndicator(true)
                .setMaxSize(1)
                .setLimitMessage("You can not select multiple images")
                .setRequestCode(111)
                .start()
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.msg_runtime_permission), 112, *permissions)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed result from the picker launch with code 111 is handled; cancelled or
        // unrelated results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 111) {
            if (!NetworkUtilities.isInternet(this)) {
                showNoInternetDialog()
                return
            }
            try {
                val images = ImagePicker.getImages(data)
                val imagePath = ArrayList<String>()
                for (img in images) {
                    imagePath.add(img.path)
                }
                if (!imagePath.isNullOrEmpty()) {
                    // Only the first picked path is uploaded. AWSFileUtils reports back through
                    // onSuccess and onError and toggles the loader.
                    AWSFileUtils(this, imagePath[0], this).beginUpload()
                }
            } catch (e: Exception) {
                // A failure while reading the picker result is printed and otherwise ignored, so
                // no upload starts.
                e.printStackTrace()
            }
        }
    }

    private fun setUpDataWithView() {
        dateOfBirth = getString(R.string.select_date_of_birth)
        findViewById<EditText>(R.id.editTextName)?.setText(userData.name)
        findViewById<EditText>(R.id.editTextEmail)?.setText(userData.email)
        findViewById<TextInputEditText>(R.id.editTextMobileNo)?.setText(userData.mobile)

        // Any value other than a case-insensitive "Male" selects the Female button.
        if (userData.gender.equals("Male", true)) {
            findViewById<RadioButton>(R.id.radioMale)?.isChecked = true
            findViewById<RadioButton>(R.id.radioFemale)?.isChecked = false
        } else {
            findViewById<RadioButton>(R.id.radioMale)?.isChecked = false
            findViewById<RadioButton>(R.id.radioFemale)?.isChecked = true
        }
        // The date-of-birth view stays hidden in both branches. When a dob exists, its text is
        // still set so that validatedEnterData can read it back into userData.dob.
        if (userData.dob.isNullOrEmpty()) {
            findViewById<TextView>(R.id.textViewDob)?.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.textViewDob)?.text = userData.dob
            findViewById<TextView>(R.id.textViewDob)?.visibility = View.GONE
        }
        loadCircularImage(userData.profile_image, findViewById<CircleImageView>(R.id.imageViewProfilePic))
    }

    /**
     * Upload callback. It saves the new URL to preferences right away, without calling the update
     * API. The next save then sends this URL through userUpdate.profile_image.
     */
    override fun onSuccess(imgUrl: String) {
        userData.profile_image = imgUrl
        loadCircularImage(userData.profile_image, findViewById<CircleImageView>(R.id.imageViewProfilePic))
        SharedPreferenceManager.setUserInfo(this, userData)
    }

    override fun onError(errorMsg: String) {
        showToast(errorMsg)
    }

    /**
     * These loader hooks are called by AWSFileUtils around the upload.
     */
    override fun showProgressDialog() {
        showLoader()
    }

    override fun hideProgressDialog() {
        dismissLoader()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {}

    /**
     * After the grant, picking starts again without a second tap.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        selectImage()
    }

    /**
     * Name is the only required field; if it is empty, the field shows an error and nothing else
     * runs. userData is changed here before the request, but it reaches preferences only on a
     * successful response. dob is sent only when the view text is not empty. Gender is stored in
     * lowercase, for example "male". If neither radio button is checked, the previous gender value
     * is kept.
     */
    private fun validatedEnterData() {
        if (findViewById<EditText>(R.id.editTextName).text.toString().isEmpty()) {
            findViewById<EditText>(R.id.editTextName).error = getString(R.string.error_name)
            return
        } else {
            userData.name = findViewById<EditText>(R.id.editTextName).text.toString()
        }
        userData.email = findViewById<EditText>(R.id.editTextEmail).text.toString()
        userData.dob = findViewById<TextView>(R.id.textViewDob).text.toString()

        val userUpdate = UserUpdate()
        if (findViewById<TextView>(R.id.textViewDob).text.toString().isNotEmpty()) {
            userUpdate.dob = userData.dob
        }

        if (findViewById<RadioButton>(R.id.radioMale).isChecked) {
            userData.gender = "male"
        } else if (findViewById<RadioButton>(R.id.radioFemale).isChecked) {
            userData.gender = "female"
        }
        if (imageUrl.isNotEmpty()) {
            userData.profile_image = imageUrl
        }
        userUpdate.gender = userData.gender
        userUpdate.name = userData.name
        userUpdate.email = userData.email
        userUpdate.profile_image = userData.profile_image
        if (AppAndroidUtils.isNetWorkAvailableNoMsg()) {
            callUpdateUserProfileApi(userUpdate)
        } else {
            showNoInternetDialog()
        }
    }

    /**
     * Network work runs on the io scheduler and callbacks run on the main thread. A 2xx response
     * saves userData and shows a toast. A 401 goes to handleAuthorizationFailed. Any other code is
     * parsed by ErrorUtils and shown in a dialog. A transport failure shows a generic error
     * dialog. The loader is dismissed on every path.
     */
    private fun callUpdateUserProfileApi(userUpdate: UserUpdate) {
        val updateUserProfile = UpdateUserProfile(userUpdate)
        showLoader()
        val apiInterface = RetrofitApiClient.createService(ApiInterface::class.java)
        disposableUpdateProfile = apiInterface.callUpdateUserProfile(
            userData.id,
            updateUserProfile
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                dismissLoader()
                if (it.isSuccessful) {
                    SharedPreferenceManager.setUserInfo(this, userData)
                    AppAndroidUtils.showLongToastMessage("Profile successfully update")
                } else if (it.code() == 401) {
                    handleAuthorizationFailed()
                } else {
                    val error = ErrorUtils.parseError(it)
                    showAPIErrorDialog(error.message)
                }
            }, {
                dismissLoader()
                showErrorDialog()
            })
    }

    /**
     * Disposing drops any pending response, so its callbacks never reach a stopped activity. The
     * loader is dismissed here because those callbacks would otherwise have done it.
     */
    override fun onStop() {
        super.onStop()
        dismissLoader()
        disposableUpdateProfile?.dispose()
        disposableDeleteProfilePic?.dispose()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super so the reverse transition plays as this screen finishes.
        startBackAnimation(this)
    }
}
