/*
 * Shows one family member's case-paper profile, loads it from the server, and sends edits back.
 * The member arrives as a parcelable under "MODEL" in the arguments. onActivityCreated then runs
 * setUpDataWithView, which starts callGetChildInfoApi, whose response fills the form through
 * setExistingData and setDatePickerData. Saving, photo upload (via onSuccess), photo delete and
 * family removal each run a Retrofit call on the io scheduler and handle the result on the main
 * thread. selectedChildren, imageUrl and dateOfBirth are the shared state these calls read, and
 * successful changes are mirrored into MedicalHistoryActivity.selectedChild.
 */
package com.soldarel.connect.fragments

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.DatePicker
import androidx.recyclerview.widget.LinearLayoutManager
import com.soldarel.connect.R
import com.soldarel.connect.activity.ChangeMobileNumberActivity
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.adapters.CasePaperFamilyAdapter
import com.soldarel.connect.aws.AWSFileUtils
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.imagepicker.model.Config
import com.soldarel.connect.imagepicker.ui.imagepicker.ImagePicker
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.interfaces.SimpleCallbackListener
import com.soldarel.connect.model.dashboard.AddPatientRequest
import com.soldarel.connect.model.dashboard.Child
import com.soldarel.connect.model.medicalHistory.GetChildInfoResponse
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.NetworkUtilities
import com.soldarel.connect.util.SharedPreferenceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Calendar
import kotlinx.android.synthetic.main.fragment_case_paper.*
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements the permission callbacks so the image picker can reopen once storage access is
 * granted, and the upload listener so that an uploaded photo URL is saved at once through
 * callUpdatePatientApi.
 */
class CasePaperFragment : BaseFragment(), EasyPermissions.PermissionCallbacks,
    AWSFileUtils.OnAwsImageUploadListener, OnListItemClickListener<Int> {


    /**
     * Each network call keeps its own handle so onStop can dispose it; starting the same call
     * again overwrites the handle of the previous one.
     */
    private var disposableRemoveFamily: Disposable? = null
    private var disposableDeleteProfilePic: Disposable? = null
    private var disposableUpdateChild: Disposable? = null
    private var disposableGetChildInfo: Disposable? = null
    private var listener: SimpleCallbackListener<String>? = null
    /**
     * Replaced by the server copy in setExistingData; its id keys every request and its
     * child_parent list decides the relation used for images and the spinner.
     */
    var selectedChildren: GetChildInfoResponse = GetChildInfoResponse()
    /**
     * Read in onCreate from shared preferences; its resource_id is the parent id sent when
     * removing a family member.
     */
    private var userData = Data()

    /**
     * Kept as yyyy-MM-dd, for example 2015-03-07; it is set from the loaded dob and from the date
     * picker, and converted back to UTC when saving.
     */
    var dateOfBirth = ""
    /**
     * URL of the current photo; an empty value hides the delete link and is sent as-is in updates.
     */
    private var imageUrl = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded here because requireActivity is available once the fragment is attached.
        userData = SharedPreferenceManager.getUserInfo(requireActivity())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_case_paper, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onViewCreated runs before onActivityCreated, so the model is in place when
        // setUpDataWithView reads its id; with no argument, an empty model gives a null id, which
        // is sent as an empty string.
        selectedChildren = arguments?.getParcelable<GetChildInfoResponse>("MODEL") ?: GetChildInfoResponse()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // setUpDataWithView uses synthetic view references, so it must run after the view exists.
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        // Detaching the watcher first stops text set during loading from revealing the save
        // button; setExistingData attaches it again after the fields are filled.
        editTextName?.removeTextChangedListener(textWatcher)
        // The save button stays hidden until the user changes something.
        setSaveButtonVisibility(false)
        callGetChildInfoApi(selectedChildren.id ?: "")
        imageViewProfilePic?.setOnClickListener {
            selectImage()
        }
        buttonSave?.setOnClickListener {
            validateDataAndUpdateChild()
        }
        textViewDeletePhoto?.setOnClickListener {
            AppAndroidUtils.openAlertDialog(requireActivity(), "Delete photo?", "Are you sure want to delete the profile photo?", object :
                AppAndroidUtils.Companion.OnAlertDialogSelectListener {
                override fun onPositiveButtonClick() {
                    // On confirmation the parent id comes from preferences and the child id from
                    // selectedChildren.
                    callDeleteProfilePic(
                        SharedPreferenceManager.getUserId(activity
                            ?: throw NullPointerException()), selectedChildren.id ?: ""
                    )
                }

            })

        }
        // Only gaining focus counts as an edit; losing focus leaves the button as it is.
        editTextName?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                setSaveButtonVisibility(true)
            }
        }
        // Touching the spinner or the date text counts as an edit; returning the view's own
        // onTouchEvent result keeps the default touch handling, so the dropdown and the click
        // listener still fire.
        spinnerRelation?.setOnTouchListener { v, event ->
            setSaveButtonVisibility(true)
            v?.onTouchEvent(event) ?: true
        }

        textViewDob?.setOnTouchListener { v, event ->
            setSaveButtonVisibility(true)
            v?.onTouchEvent(event) ?: true
        }
        buttonChangeMobileNumber?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(requireActivity())
            // The whole selectedChildren model is handed to the mobile number screen.
            startActivity(
                ChangeMobileNumberActivity.getIntent(
                    requireActivity(),
                    selectedChildren
                )
            )
            AppAndroidUtils.startFwdAnimation(requireActivity())
        }
        buttonRemoveFamilyMember?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(requireActivity())
            showConfirmRemoveFamilyMemberDialog()
        }
    }


    /**
     * Asks for confirmation before callRemoveFamilyMemberAPI runs, naming the member from
     * selectedChildren.
     */
    private fun showConfirmRemoveFamilyMemberDialog() {
        AppAndroidUtils.openAlertDialog(
            requireActivity(),
            "Remove Family Member?",
            "Do you want to remove <b>${selectedChildren.name}</b> from your family.",
            object : AppAndroidUtils.Companion.OnAlertDialogSelectListener {
                override fun onPositiveButtonClick() {
                    callRemoveFamilyMemberAPI()
                }
            })
    }

    /**
     * Removes the member from the logged-in parent's family. On success it restarts MainActivity;
     * a 401 goes to handleAuthorizationFailed; any other error shows the parsed server message.
     */
    private fun callRemoveFamilyMemberAPI() {
        showLoader()
        disposableRemoveFamily =
            RetrofitApiClient.createService(ApiInterface::class.java).putRemoveFamilyMember(userData.resource_id, selectedChildren.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe({
                    if (it.isSuccessful) {
                        showToast(it.body()?.message)
                        openDashboardActivity()
                    } else {
                        if (it.code() == 401) {
                            handleAuthorizationFailed()
                        } else {
                            val e = ErrorUtils.parseError(it)
                            showToast(e.message)
                        }
                    }
                    // The loader is closed after both the success and the error branches; the
                    // failure consumer closes it separately.
                    dismissLoader()
                }, {
                    showToast(getString(R.string.error_server_error_message))
                    dismissLoader()
                })
    }

    /**
     * Open dashboard after removing family member
     */
    private fun openDashboardActivity() {
        val intent = Intent(requireActivity(), MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK drops the whole back stack, so Back cannot return to
        // screens of the removed member.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    fun setSaveButtonVisibility(isSetVisible: Boolean) {
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // it appears.
        buttonSave?.visibility = if (isSetVisible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The listener receives the new name after a successful update, and only when the host is
     * MedicalHistoryActivity.
     */
    fun setSimpleCallBackListener(callListener: SimpleCallbackListener<String>) {
        this.listener = callListener
    }

    /**
     * With no network it swaps the form for a network-error message and stops. Otherwise
     * showProgressBar hides the form, and dismissProgressBar shows it again on either outcome.
     */
    private fun callGetChildInfoApi(childId: String) {
        if (!NetworkUtilities.isInternet(requireActivity())) {
            progressBar?.visibility = View.GONE
            mainLayout?.visibility = View.GONE
            textViewNoData?.text = getString(R.string.hint_networkError)
            textViewNoData?.visibility = View.VISIBLE
            return
        }
        val userId = SharedPreferenceManager.getUserId(requireActivity())
        showProgressBar()
        disposableGetChildInfo = RetrofitApiClient.createService(ApiInterface::class.java).callGetPatientInfo(userId, childId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({
                dismissProgressBar()
                // Both a successful response and an error response reveal the form first; with an
                // empty body it is swapped for a no-data message.
                if (it.isSuccessful) {
                    if (it.body() != null) {
                        // setExistingData must run before setDatePickerData; both read the same
                        // dob, and the latter arms the date picker.
                        setExistingData(it.body())
                        setDatePickerData(it.body()?.dob)
                    } else {
                        mainLayout?.visibility = View.GONE
                        textViewNoData?.text = getString(R.string.no_data_available)
                        textViewNoData?.visibility = View.VISIBLE
                    }
                    // setExistingData writes the child mobile after attaching textWatcher, which
                    // reveals the button, so it is hidden again here.
                    setSaveButtonVisibility(false)
                } else {
                    if (it.code() == 401) {
                        handleAuthorizationFailed()
                    } else {
                        val e = ErrorUtils.parseError(it)
                        showToast(e.message ?: throw NullPointerException())
                    }
                }
            }, {
                showToast(getString(R.string.error_server_error_message))
                dismissProgressBar()
            })
    }

    /**
     * Deletes the member's photo on the server. On success it redraws the image through
     * setChildImage with an empty URL, hides the delete link, and clears imageUrl so a later save
     * does not resend the old photo. It also flags MedicalHistoryActivity that the profile
     * changed.
     */
    fun callDeleteProfilePic(parentId: String, childId: String) {
        if (!NetworkUtilities.isInternet(requireActivity())) {
            showToast(getString(R.string.hint_networkError))
            return
        }
        showLoader()
        disposableDeleteProfilePic =
            RetrofitApiClient.createService(ApiInterface::class.java).callDeleteChildProfilePic(parentId, childId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe({
                    if (it.isSuccessful) {
                        showToast(it.body()?.message ?: "")
                        // The relation comes from the first parent entry; with no entries it is
                        // "None of above".
                        val relation = if (selectedChildren.child_parent == null || selectedChildren.child_parent!!
                                .isEmpty()
                        ) "None of above" else
                            selectedChildren.child_parent?.get(0)?.relation
                        AppAndroidUtils.setChildImage(
                            context,
                            "",
                            selectedChildren.gender ?: "",
                            relation ?: "",
                            imageViewProfilePic
                        )
                        textViewDeletePhoto?.visibility = View.GONE
                        imageUrl = ""
                        MedicalHistoryActivity.setProfileUpdated(true)
                    } else {
                        if (it.code() == 401) {
                            handleAuthorizationFailed()
                        } else {
                            val e = ErrorUtils.parseError(it)
                            showToast(e.message ?: throw NullPointerException())
                        }
                    }
                    dismissLoader()
                }, {
                    showToast(getString(R.string.error_server_error_message))
                    dismissLoader()
                })
    }

    /**
     * The parameter shadows the field. After the next line both refer to the same object when it
     * is non-null, and the rest of the method reads the parameter.
     */
    private fun setExistingData(selectedChildren: GetChildInfoResponse?) {
        selectedChildren?.let { this.selectedChildren = it }
        // An empty or null profile_image leaves imageUrl empty, which hides the delete link.
        imageUrl = selectedChildren?.profile_image ?: ""
        if (TextUtils.isEmpty(imageUrl)){
            textViewDeletePhoto?.visibility = View.GONE
        }else{
            textViewDeletePhoto?.visibility = View.VISIBLE
        }
        // An empty or null child_parent gives "None of above"; otherwise the first entry's
        // relation is used, for example "Son". The same value feeds the image, the spinner and its
        // enabled state.
        val relation =
            if (selectedChildren?.child_parent == null || selectedChildren.child_parent
                    ?.isEmpty() == true
            ) "None of above" else
                selectedChildren.child_parent?.get(0)?.relation
        AppAndroidUtils.setChildImage(
            requireActivity(),
            selectedChildren?.profile_image ?: "",
            selectedChildren?.gender ?: "",
            relation ?: "",
            imageViewProfilePic
        )
        // The !! needs a non-null model; the caller passes the body only after checking it is not
        // null.
        editTextName?.setText(selectedChildren!!.name)
        // A checked radio means male; the match ignores case, so "Male" and "MALE" both check it,
        // and any other value shows Female.
        if (selectedChildren?.gender.equals("male", ignoreCase = true)) {
            radioGender?.isChecked = true
            radioGender?.text = "Male"
        } else {
            radioGender?.isChecked = false
            radioGender?.text = "Female"
        }
        // The listener is attached after the initial check state is set, so loading does not count
        // as an edit.
        radioGender?.setOnCheckedChangeListener { buttonView, isChecked ->
            setSaveButtonVisibility(true)
            radioGender?.text = if (isChecked) "Male" else "Female"
        }
        editTextName?.addTextChangedListener(textWatcher)
        editTextChildMobile?.addTextChangedListener(textWatcher)
        // The display text and the yyyy-MM-dd string parsed below both come from the same dob; a
        // null dob throws.
        textViewDob?.text = AppAndroidUtils.getDateFromUTCddMMyyyy(selectedChildren?.dob ?: throw NullPointerException())
        dateOfBirth = AppAndroidUtils.getDateFromUTCyyyyMMdd(selectedChildren?.dob ?: throw NullPointerException())
        if (dateOfBirth.isNotEmpty()) {
            // The split turns "2010-04-15" into year 2010, month index 3 and day 15.
            val calendar = Calendar.getInstance()
            // Calendar months are zero-based
            calendar.set(
                dateOfBirth.split("-")[0].toInt(),
                dateOfBirth.split("-")[1].toInt() - 1,
                dateOfBirth.split("-")[2].toInt()
            )
            val age = AppAndroidUtils.calculateAge(calendar.time)
            // Age in whole months. For example, 17 years 11 months gives 215, which is not above
            // 216, so the mobile row is hidden; 18 years 1 month gives 217, which shows the row
            // when a mobile exists.
            val totalMonths = age.first * 12 + age.second
            if (totalMonths <= 18 * 12 || selectedChildren?.child_mobile == null || selectedChildren.child_mobile!!.isEmpty()) {
                llChildMobile?.visibility = View.GONE
            } else {
                editTextChildMobile?.setText(selectedChildren.child_mobile)
                llChildMobile?.visibility = View.VISIBLE
            }
        }
        // The mobile text is filled even when its row is hidden, so the value read at save time
        // still carries it.
        if (selectedChildren?.child_mobile != null && selectedChildren.child_mobile!!.isNotBlank()) {
            editTextChildMobile?.setText(selectedChildren.child_mobile)
        }
        // The UID line appears only when the server sent a non-empty uid.
        if (TextUtils.isEmpty(selectedChildren?.uid)) {
            textViewUID?.visibility = View.GONE
        } else {
            textViewUID?.text =
                "UID: ${selectedChildren?.uid}"
        }
        // When a joining date exists, the joining and expiry dates are formatted into their text
        // views.
        if (TextUtils.isEmpty(selectedChildren?.subscription_info?.joining_date ?: "")) {
            layoutMemberShipDate?.visibility = View.GONE
            layoutMemberShipExpiryDate?.visibility = View.GONE
        } else {
            layoutMemberShipDate?.visibility = View.GONE
            layoutMemberShipExpiryDate?.visibility = View.GONE
            textViewMembershipDate?.text = AppAndroidUtils.getMemberShipDateFromUTC(selectedChildren?.subscription_info?.joining_date)
            textViewMembershipExpDate?.text = AppAndroidUtils.getMemberShipDateFromUTC(selectedChildren?.subscription_info?.expiry_date)
        }
        // The parent list is shown only when there are entries; the fragment is passed as the
        // adapter's click listener.
        if (selectedChildren?.child_parent != null && selectedChildren.child_parent!!.isNotEmpty()) {
            dividerParent?.visibility = View.VISIBLE
            labelParent?.visibility = View.VISIBLE
            recyclerViewFamily?.visibility = View.VISIBLE
            recyclerViewFamily?.layoutManager = LinearLayoutManager(requireActivity())
            val mAdapter = CasePaperFamilyAdapter(
                selectedChildren?.child_parent ?: arrayListOf(), this, requireActivity()
            )
            recyclerViewFamily?.adapter = mAdapter
        } else {
            dividerParent?.visibility = View.GONE
            labelParent?.visibility = View.GONE
            recyclerViewFamily?.visibility = View.GONE
        }
        // Copies the chart fields into the activity's shared selectedChild, where the rest of the
        // activity reads them.
        MedicalHistoryActivity.selectedChild.relevant_anthropometical_parameters = selectedChildren?.relevant_anthropometical_parameters
        MedicalHistoryActivity.selectedChild.assigned_chart_type = selectedChildren?.assigned_chart_type

        // The spinner is preselected with the derived relation and locked when it is "Self", so
        // the account holder's own relation cannot be changed.
        setRelationsToSpinner(AppAndroidUtils.getRelationList(), relation)
        spinnerRelation?.isEnabled = relation != "Self"
    }

    /**
     * Fills the relation spinner from list and selects the entry equal to relation, found with
     * indexOf.
     */
    private fun setRelationsToSpinner(list: MutableList<String>, relation: String?) {
        val dataAdapter =
            object : ArrayAdapter<String>(requireActivity(), R.layout.simple_spinner_item, list) {
                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val v = super.getDropDownView(position, convertView, parent)
                    if (position == 0) {
                        v.visibility = View.VISIBLE
                    } else {
                        v.visibility = View.VISIBLE
                    }

                    return v
                }
            }
        // The closed spinner uses the app's item layout; the open list uses the platform drop-down
        // layout.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerRelation?.adapter = dataAdapter
        val spinnerPosition = list.indexOf(relation)
        spinnerRelation?.setSelection(spinnerPosition)
    }

    private fun setDatePickerData(dob: String?) {
        // A null dob, or one that cannot be parsed into a date, throws here.
        val dobDate = AppAndroidUtils.getDateObjectFromUTC(dob ?: throw NullPointerException())
        val myCalendar = Calendar.getInstance()
        // The age text has the form "7 years  3 months", with two spaces before the months.
        textViewAge?.text = buildString {
            append(AppAndroidUtils.calculateAge(dobDate ?: throw NullPointerException()).first)
            append(" years  ")
            append(AppAndroidUtils.calculateAge(dobDate).second)
            append(" months")
        }
        myCalendar.time = dobDate ?: throw NullPointerException()
        // Calendar months are zero-based, as DatePickerDialog expects, so they are passed on
        // unchanged.
        val year = myCalendar.get(Calendar.YEAR)
        val month = myCalendar.get(Calendar.MONTH)
        val day = myCalendar.get(Calendar.DAY_OF_MONTH)

        // The picker listener is set only after a successful load, so it opens at the loaded birth
        // date.
        textViewDob?.setOnClickListener {
            DatePickerDialog(
                requireActivity(),
                object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        setSaveButtonVisibility(true)
                        // The picker reports a zero-based month: picking 5 March 2015 gives month
                        // 2, written as month+1, giving the display text and dateOfBirth
                        // "2015-03-05" when checkDigit pads.
                        val date =
                            AppAndroidUtils.checkDigit(dayOfMonth) + "/" + AppAndroidUtils.checkDigit(month + 1) + "/" + year.toString()
                        textViewDob?.text = date

                        dateOfBirth =
                            year.toString() + "-" + AppAndroidUtils.checkDigit(month + 1) + "-" + AppAndroidUtils.checkDigit(dayOfMonth)

                        // getInstance keeps the current time of day; only the date fields are
                        // replaced before the age is recomputed.
                        val birthDate = Calendar.getInstance()
                        birthDate.set(Calendar.MONTH, month)
                        birthDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        birthDate.set(Calendar.YEAR, year)

                        textViewAge?.text = buildString {
                            append(AppAndroidUtils.calculateAge(birthDate.time).first)
                            append(" years  ")
                            append(AppAndroidUtils.calculateAge(birthDate.time).second)
                            append(" months")
                        }
                    }

                },
                year,
                month,
                day
            ).apply {
                // Limiting the picker to now rules out a birth date in the future.
                datePicker.maxDate = System.currentTimeMillis()
            }.show()
        }
    }


    /**
     * The only check is a non-blank name. The gender comes from the radio state, and the other
     * values come from the fields and the shared state.
     */
    private fun validateDataAndUpdateChild() {
        var gender = if (radioGender?.isChecked == true) getString(R.string.male) else getString(R.string.female)
        when {
            editTextName?.text?.trim()?.isEmpty() == true -> showToast(getString(R.string.error_name))
            else -> {
                val name = editTextName?.text?.trim().toString()
                val profilePic = imageUrl
                val dob = dateOfBirth
                val childMobile = editTextChildMobile?.text?.trim().toString()
                callUpdatePatientApi(
                    name,
                    profilePic,
                    gender,
                    dob,
                    childMobile
                )
            }
        }
    }

    /**
     * Sends the edited member to the server. With no network the form is replaced by the
     * network-error message, just as in callGetChildInfoApi.
     */
    private fun callUpdatePatientApi(name: String, profilePic: String, gender: String, dob: String, childMobile: String) {
        if (!NetworkUtilities.isInternet(requireActivity())) {
            progressBar?.visibility = View.GONE
            mainLayout?.visibility = View.GONE
            textViewNoData?.text = getString(R.string.hint_networkError)
            textViewNoData?.visibility = View.VISIBLE
            return
        }
        val userId = SharedPreferenceManager.getUserId(requireActivity())
        // Child takes its values by position: UTC dob, gender, name, photo URL, the spinner's
        // selected relation, and mobile.
        val request = AddPatientRequest(
            Child(
                AppAndroidUtils.getUTCDateFromyyyyMMdd(dob),
                gender,
                name,
                profilePic,
                spinnerRelation?.selectedItem.toString(),
                childMobile
            )
        )
        showLoader()
        disposableUpdateChild = RetrofitApiClient.createService(ApiInterface::class.java).callUpdatePatient(
            userId,
            selectedChildren.id ?: "",
            request
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({
                if (it.isSuccessful) {
                    // After a save the button is hidden and the name field loses focus, so
                    // focusing it again marks a new edit.
                    setSaveButtonVisibility(false)
                    // selectedChildren keeps only the new name; its other fields keep their loaded
                    // values.
                    selectedChildren.name = name
                    editTextName?.clearFocus()
                    showToast(it.body()?.message ?: throw NullPointerException())
                    // The activity's shared selectedChild, its profile-updated flag, and the
                    // listener are updated only when the host is MedicalHistoryActivity.
                    if (activity is MedicalHistoryActivity) {
                        MedicalHistoryActivity.setProfileUpdated(true)
                        MedicalHistoryActivity.selectedChild.name = name
                        MedicalHistoryActivity.selectedChild.profile_image = profilePic
                        MedicalHistoryActivity.selectedChild.dob = AppAndroidUtils.getUTCDateFromyyyyMMdd(dob)
                        MedicalHistoryActivity.selectedChild.gender = gender

                        val relation = if (selectedChildren.child_parent == null || selectedChildren.child_parent!!
                                .isEmpty()
                        ) "None of above" else
                            selectedChildren.child_parent!![0].relation
                        // The image is redrawn from imageUrl, which may have just changed through
                        // upload or delete.
                        AppAndroidUtils.setChildImage(
                            context,
                            imageUrl,
                            selectedChildren.gender ?: "",
                            relation ?: "",
                            imageViewProfilePic
                        )
                        listener?.setData(name)
                    }
                } else {
                    if (it.code() == 401) {
                        handleAuthorizationFailed()
                    } else {
                        val e = ErrorUtils.parseError(it)
                        showToast(e.message ?: throw NullPointerException())
                    }
                }
                dismissLoader()
            }, {
                showToast(getString(R.string.error_server_error_message))
                dismissLoader()
            })
    }

    /**
     * Shared by the name and mobile fields; it reveals save on the first change, and isShown is
     * false also while a parent view is hidden.
     */
    val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (!buttonSave.isShown) {
                setSaveButtonVisibility(true)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }


    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    /**
     * Needs storage permission first. If it is missing, EasyPermissions asks with request code
     * 112, and onPermissionsGranted calls this method again.
     */
    private fun selectImage() {
        val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            // The picker allows one image; request code 111 must match the one checked in
            // onActivityResult.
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
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.msg_runtime_permission),
                112,
                *perms
            )
        }
    }

    /**
     * Retries the picker once the permission is granted.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        selectImage()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result to EasyPermissions is what makes onPermissionsGranted and
        // onPermissionsDenied fire.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Handles only a successful picker result with code 111, and refuses to upload without
     * network.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 111) {
            if (!NetworkUtilities.isInternet(requireActivity())) {
                showToast(getString(R.string.error_image_upload))
                return
            }
            try {
                val imagePath = ArrayList<String>()
                val images =
                    ImagePicker.getImages(data)
                for (image in images) {
                    imagePath.add(image.path)
                }
                when {
                    imagePath.isNotEmpty() -> {
                        // Only the first picked path is uploaded. The result comes back through
                        // onSuccess or onError, and progress comes through showProgressDialog and
                        // hideProgressDialog.
                        AWSFileUtils(requireActivity(), imagePath[0], this).beginUpload()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Stores the uploaded URL, redraws the image, and saves at once. The current form values are
     * sent along, so unsaved edits to other fields are saved too.
     */
    override fun onSuccess(imgUrl: String) {
        imageUrl = imgUrl
        val relation = if (selectedChildren.child_parent == null || selectedChildren.child_parent!!
                .isEmpty()
        ) "None of above" else
            selectedChildren.child_parent!![0].relation
        AppAndroidUtils.setChildImage(
            context,
            imageUrl,
            selectedChildren.gender ?: "",
            relation ?: "",
            imageViewProfilePic
        )
        // A non-empty uploaded URL shows the delete link.
        if (TextUtils.isEmpty(imageUrl)){
            textViewDeletePhoto?.visibility = View.GONE
        }else{
            textViewDeletePhoto?.visibility = View.VISIBLE
        }
        val gender = if (radioGender?.isChecked == true) getString(R.string.male) else getString(R.string.female)
        var name = editTextName?.text?.trim().toString()
        val profilePic = imageUrl
        val dob = dateOfBirth
        val childMobile = editTextChildMobile?.text?.trim().toString()
        callUpdatePatientApi(
            name,
            profilePic,
            gender,
            dob,
            childMobile
        )
    }

    override fun onError(errorMsg: String) {
        showToast(errorMsg)
    }

    /**
     * The uploader's progress events map onto the fragment's loader.
     */
    override fun showProgressDialog() {
        showLoader()
    }

    override fun hideProgressDialog() {
        dismissLoader()
    }

    override fun onListItemClick(item: Int) {

    }

    /**
     * Shows the progress bar alone; onStart uses its visibility to decide whether a load was cut
     * off.
     */
    private fun showProgressBar() {
        progressBar?.visibility = View.VISIBLE
        mainLayout?.visibility = View.GONE
        textViewNoData?.visibility = View.GONE
    }

    /**
     * Shows the form again whatever the load's result.
     */
    private fun dismissProgressBar() {
        progressBar?.visibility = View.GONE
        mainLayout?.visibility = View.VISIBLE
        textViewNoData?.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        // A load cut off by the last stop (its progress bar still showing) starts again.
        if (disposableGetChildInfo?.isDisposed == true && progressBar?.visibility == View.VISIBLE)
            callGetChildInfoApi(selectedChildren.id ?: "")
    }

    /**
     * Disposing on stop keeps late responses from touching views; onStart loads a child so cut
     * off again. dismissLoader closes a loader left by a call that was still running.
     */
    override fun onStop() {
        super.onStop()
        if (disposableGetChildInfo != null) {
            disposableGetChildInfo!!.dispose()
        }
        if (disposableUpdateChild != null) {
            disposableUpdateChild!!.dispose()
        }
        if (disposableDeleteProfilePic != null) {
            disposableDeleteProfilePic!!.dispose()
        }
        if (disposableRemoveFamily != null) {
            disposableRemoveFamily!!.dispose()
        }
        dismissLoader()
    }


    /**
     * Does nothing until the fragment is attached. Showing the layout runs setUpDataWithView
     * again, which reloads the member from the server.
     */
    fun isShowMainLayout(shouldShow: Boolean) {
        if (isAdded){
            setSaveButtonVisibility(false)
            when {
                shouldShow -> {
                    setUpDataWithView()
                    parentLayout?.visibility = View.VISIBLE
                }
                else -> parentLayout?.visibility = View.GONE
            }
        }
    }
}
