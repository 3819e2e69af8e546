/*
 * Shows the signed-in parent's activity timeline as a list and handles the actions offered on each
 * card. onCreate reads the stored user, binds an adapter to notificationList and calls
 * fetchTimelineHistory, which loads the history with a Retrofit and RxJava request that runs on
 * the io scheduler and delivers its result on the main thread. The adapter reports card taps
 * through the listener methods here, which open other screens, start chat or call flows through
 * FirebaseUserHelper, or send like, favourite, delete and cancel requests that then change
 * notificationList in place or reload it. Each request keeps its Disposable in a field so that
 * onDestroy can dispose it.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.soldarel.connect.R
import com.soldarel.connect.adapters.DashboardNotificationListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.chat.model.User
import com.soldarel.connect.chat.utils.FirebaseUserHelper
import com.soldarel.connect.chat.utils.RealmHelper
import com.soldarel.connect.interfaces.OnDashboardNotificationItemClickListener
import com.soldarel.connect.model.appointment.GetClinicListResponse
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.dashboardNotifications.ActivitiesDashboard
import com.soldarel.connect.model.dashboardNotifications.AppointmentTimeslot
import com.soldarel.connect.model.dashboardNotifications.DashboardNotificationResponse
import com.soldarel.connect.model.handouts.HandoutSetFavouriteRequest
import com.soldarel.connect.model.handouts.HandoutSetLikeRequest
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.AppWaitDialog
import com.soldarel.connect.util.NetworkUtilities
import com.soldarel.connect.util.SharedPreferenceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.URL
import kotlinx.android.synthetic.main.activity_my_activities.*
import org.jitsi.meet.sdk.JitsiMeetUserInfo

/**
 * The activity is its own card listener, so the adapter is given this activity and reports every
 * button tap back to the overrides below.
 */
class MyActivitiesActivity : BaseActivity(), OnDashboardNotificationItemClickListener {
    private lateinit var dashboardNotificationListAdapter: DashboardNotificationListAdapter

    private val reqCodePayNow = 100
    private val reqCodeUpdateScreen = 101
    /**
     * The same list object is handed to the adapter's constructor, and the code only clears, fills
     * or removes from it before it notifies the adapter, so the list reference must not be
     * replaced.
     */
    private val notificationList = ArrayList<ActivitiesDashboard>()
    /**
     * Replaced with the response's parent_children each time the timeline loads with at least one
     * activity, and searched by child id when an appointment is booked from a card.
     */
    var parentChildrenList: MutableList<Children> = mutableListOf()
    /**
     * Each lateinit Disposable is set only when its request is subscribed, so it must be checked
     * with isInitialized before it is used.
     */
    private lateinit var disposableGetNotificationList: Disposable
    private lateinit var disposableGetChildList: Disposable
    private lateinit var disposableCancelAppointment: Disposable
    private lateinit var disposableSetLikeFavourite: Disposable
    private lateinit var disposableDeleteActivity: Disposable
    private lateinit var disposableCallInitiate: Disposable
    private var userInfo: JitsiMeetUserInfo = JitsiMeetUserInfo()

    private var userData: Data = Data()

    private lateinit var mWaitDialog: AppWaitDialog

    companion object {
        /**
         * Builds a plain intent for this screen, with no extras.
         */
        fun getIntent(activity: Activity): Intent {
            return Intent(activity, MyActivitiesActivity::class.java)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_activities)
        val title = getString(R.string.my_activities)
        setUpActivityToolBar(title)
        mWaitDialog = AppWaitDialog(this)
        // The stored user profile supplies the name, email and optional avatar for the meeting
        // user info.
        userData = SharedPreferenceManager.getUserInfo(this)
        userInfo.displayName = userData.name
        userInfo.email = userData.email
        // The avatar is set only for a non-empty image path, and a value that is not a well-formed
        // URL makes the java.net.URL constructor throw here in onCreate.
        if (userData.profile_image.isNullOrEmpty().not()) userInfo.avatar =
            URL(userData.profile_image)

        setUpDataWithView()

    }


    /**
     * Builds the list from scratch: it empties both lists, attaches a new adapter and then fetches
     * again. A successful cancel also calls it, so a cancelled appointment reloads the whole
     * timeline.
     */
    private fun setUpDataWithView() {
        notificationList.clear()
        parentChildrenList.clear()
        recyclerViewNotification?.layoutManager = LinearLayoutManager(this)
        dashboardNotificationListAdapter =
            DashboardNotificationListAdapter(notificationList, this, this)
        recyclerViewNotification?.adapter = dashboardNotificationListAdapter

        fetchTimelineHistory()
        // The retry listener is attached again on every rebuild, and each new one replaces the
        // last on the same view.
        setUpViewListener()
    }

    private fun setUpViewListener() {
        textViewRetry?.setOnClickListener {
            fetchTimelineHistory()
        }
    }

    /**
     * Sends the request only when a network is found and otherwise shows the no-internet message
     * with a retry option. The stored user id is passed as the parent id.
     */
    private fun fetchTimelineHistory() {
        AppAndroidUtils.hideKeyboard(this)
        if (AppAndroidUtils.isNetWorkAvailableNoMsg()) {
            callNotificationListApi(SharedPreferenceManager.getUserId(this))
        } else {
            showErrorLayout(getString(R.string.no_internet_connection))
        }
    }

    /**
     * Hides the list and shows the message with the retry button. The same layout serves for no
     * network and for an empty timeline.
     */
    fun showErrorLayout(messages: String) {
        recyclerViewNotification?.visibility = View.GONE
        layoutNoInternet?.visibility = View.VISIBLE
        textViewNoData?.visibility = View.VISIBLE
        textViewRetry?.visibility = View.VISIBLE
        textViewNoData?.text = messages

    }

    /**
     * Does the reverse of showErrorLayout and shows the list again.
     */
    private fun hideNoResultLayout() {
        recyclerViewNotification?.visibility = View.VISIBLE
        layoutNoInternet?.visibility = View.GONE
        textViewNoData?.visibility = View.GONE
        textViewRetry?.visibility = View.GONE
    }

    /**
     * Called after a delete so that removing the last card switches to the empty-timeline message.
     * With items left, the layout does not change.
     */
    private fun updateResults() {
        val itemCount = dashboardNotificationListAdapter.itemCount
        if (itemCount <= 0) {
            showErrorLayout(getString(R.string.you_don_t_have_any_notification_yet))
        }
    }

    /**
     * The loader shown here is dismissed by setDashboardNotificationData on success or by one of
     * the dismissLoader calls on the other paths.
     */
    private fun callNotificationListApi(parentId: String) {
        showLoader()
        disposableGetNotificationList =
            RetrofitApiClient.createService(ApiInterface::class.java)
                .callGetDashboardNotificationHistoryList(
                    parentId,
                    true
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    if (response.isSuccessful) {
                        // A successful response with a missing body or an empty activities list
                        // counts as an empty timeline and does not raise an error.
                        if (response.body() != null && !response.body()?.activities.isNullOrEmpty()) {
                            try {
                                recyclerViewNotification?.visibility = View.VISIBLE
                                runOnUiThread {
                                    setDashboardNotificationData(response.body()!!)
                                }
                                // The children list is taken only when activities is non-empty, so
                                // an empty timeline leaves the cleared list from setUpDataWithView
                                // in place.
                                parentChildrenList = response.body()?.parent_children ?: ArrayList()

                            } catch (e: Exception) {
                                dismissLoader()
                                showErrorDialog()
                            }
                        } else {
                            dismissLoader()
                            recyclerViewNotification?.visibility = View.GONE
                            showErrorLayout(getString(R.string.you_don_t_have_any_notification_yet))
                        }

                    } else {
                        // HTTP 401 goes to handleAuthorizationFailed. Any other failure code is
                        // parsed into a message for the error dialog.
                        if (response.code() == 401) {
                            dismissLoader()
                            handleAuthorizationFailed()
                        } else {
                            dismissLoader()
                            val error = ErrorUtils.parseError(response)
                            showAPIErrorDialog(error.message!!)
                        }
                    }
                }, { e ->
                    dismissLoader()
                    // Transport or parsing failures reach this error callback, and only the
                    // generic error dialog is shown.
                    showErrorDialog()
                })
    }

    /**
     * Swaps the list contents in place, treating null activities as empty, then shows the list and
     * closes the loader started by callNotificationListApi.
     */
    fun setDashboardNotificationData(response: DashboardNotificationResponse) {
        notificationList.clear()
        notificationList.addAll(response.activities ?: arrayListOf())
        dashboardNotificationListAdapter.notifyDataSetChanged()
        hideNoResultLayout()
        dismissLoader()
    }

    override fun onAddDoctorButtonClick(item: ActivitiesDashboard) {
        startActivity(
            AddDoctorActivity.getIntent(
                this,
                item.child_id ?: ""
            )
        )
    }

    override fun onBookAnAppointmentButtonClick(
        item: ActivitiesDashboard,
    ) {
        // Copies the doctor fields from the card into a ChildDoctor. A missing doctor id becomes
        // an empty string and the other fields may stay null.
        val doctorDetails = ChildDoctor().apply {
            this.doctor_id = item.content?.doctor?.id ?: ""
            this.doctor_name = item.content?.doctor?.name
            this.doctor_profile_img = item.content?.doctor?.profile_image
            this.specialization = item.content?.doctor?.specialization
            this.education_ary = item.content?.doctor?.qualifications
            this.doctor_gender = item.content?.doctor?.gender
        }
        // Looks for the card's child_id in parentChildrenList. When a match is found, child points
        // to that list entry, so the name and image set below change the shared entry itself.
        // Without a match, a new Children gets those values.
        var child: Children = Children()
        if (parentChildrenList.isNullOrEmpty().not()) {
            for (c in parentChildrenList) {
                if (item.child_id == c.id) {
                    child = c
                    break
                }
            }
            // This runs only when parentChildrenList is non-empty, so an empty list passes a blank
            // Children on to getDoctorClinicList.
            child.name = item.content?.child?.name
            child.profile_image = item.content?.child?.profile_image
        }

        getDoctorClinicList(doctorDetails, child)
    }

    override fun onEditAppointmentButtonClick(item: ActivitiesDashboard) {
        val doctorDetails = ChildDoctor().apply {
            this.doctor_id = item.content?.doctor?.id ?: ""
            this.doctor_name = item.content?.doctor?.name
            this.doctor_profile_img = item.content?.doctor?.profile_image
            this.specialization = item.content?.doctor?.specialization
            this.education_ary = item.content?.doctor?.qualifications
            this.doctor_gender = item.content?.doctor?.gender
        }
        // Opens the time-slot screen for an existing appointment with the card's doctor, child,
        // clinic and appointment data, with empty strings for missing values. A null appointment
        // id reaches the last argument as the text "null" through toString().
        startActivity(
            AppointmentTimeSlotActivity.getIntent(
                this,
                doctorDetails,
                item.child_id ?: "",
                item.content?.child?.name ?: "",
                AppAndroidUtils.getDateMMMddYYYYformatFromUTC(item.content?.appointment?.start_time),
                item.content?.appointment?.clinic_id ?: "",
                "OFFLINE",
                "",
                item.content?.appointment?.schedule ?: "",
                item.content?.clinic?.name ?: "",
                true,
                GetClinicListResponse(),
                0,
                "",
                item.content?.appointment ?: AppointmentTimeslot(),
                item.appointment?.id.toString()
            )
        )
    }


    /**
     * The cancel request is sent only after the user confirms. A card without a resource_id sends
     * an empty id.
     */
    override fun onCancelAppointmentButtonClick(item: ActivitiesDashboard) {
        AppAndroidUtils.openAlertDialog(this, "Cancel an appointment?",
            "Are you sure want to cancel an appointment?",
            object : AppAndroidUtils.Companion.OnAlertDialogSelectListener {
                override fun onPositiveButtonClick() {
                    callCancelAppointmentApi(item.resource_id ?: "")
                }

            })
    }

    override fun onHandoutItemClick(item: ActivitiesDashboard) {
        startActivity(
            WebViewActivity.getIntent(
                this@MyActivitiesActivity,
                item.content?.shareable_link ?: "",
                item.content?.name ?: ""
            )
        )
    }

    /**
     * The pair carries the adapter position first and the card second. The position is used later
     * to remove the row locally once the server confirms the delete.
     */
    override fun onDeleteHandoutCard(item: Pair<Int, ActivitiesDashboard>) {
        AppAndroidUtils.openAlertDialog(
            this,
            "Delete Activity?",
            "Are you sure want to delete this activity?",
            object : AppAndroidUtils.Companion.OnAlertDialogSelectListener {
                override fun onPositiveButtonClick() {
                    callDeleteActivityApi(
                        SharedPreferenceManager.getUserId(this@MyActivitiesActivity),
                        item.second.id ?: "",
                        item.first
                    )
                }

            })
    }

    /**
     * Like and favourite share one request method, and the isLike flag decides which endpoint it
     * calls.
     */
    override fun onClickOfLikeButton(
        isChecked: Boolean,
        item: Pair<Int, ActivitiesDashboard>,
    ) {
        callSetHandoutLikeFavouriteApi(
            handoutId = item.second.content?.handout_id ?: "",
            childId = item.second.child_id ?: "",
            isMarked = isChecked,
            isLike = true,
            position = item.first
        )
    }

    override fun onClickOfFavouriteButton(
        isChecked: Boolean,
        item: Pair<Int, ActivitiesDashboard>,
    ) {
        callSetHandoutLikeFavouriteApi(
            handoutId = item.second.content?.handout_id ?: "",
            childId = item.second.child_id ?: "",
            isMarked = isChecked,
            isLike = false,
            position = item.first
        )
    }

    override fun onConsultNowButtonClick(
        item: ActivitiesDashboard,
    ) {
        // Maps the visit purpose to the call type: Tele-consultation gives 1, while Home Care and
        // Video-consultation both give 2. Any other purpose, or a missing appointment, does
        // nothing.
        when (item.appointment?.purpose_of_visit) {
            "Tele-consultation" -> {
                callAPIStartConsultationCall(item, item.appointment?.id, 1)
            }
            "Home Care" -> {
                callAPIStartConsultationCall(item, item.appointment?.id, 2)
            }
            "Video-consultation" -> {
                callAPIStartConsultationCall(item, item.appointment?.id, 2)
            }
        }
    }

    override fun onPayNowButtonClick(item: ActivitiesDashboard) {
        AppAndroidUtils.hideKeyboard(this)
        // The payment screen is started with reqCodePayNow as its request code.
        startActivityForResult(
            PayNowActivity.getIntent(
                this,
                item.appointment?.teleconsultation_payment_link ?: "",
                "Consultation Payment"
            ), reqCodePayNow
        )
    }

    /**
     * Acts only on cards titled "Chat Notification". It tries the locally cached user for the
     * doctor id first and asks Firebase only when that user is missing or has no uid.
     */
    override fun onChatNowButtonClick(item: ActivitiesDashboard, position: Int) {
        if (item.title == "Chat Notification") {
            val user: User? =
                RealmHelper.getInstance().getUserById(item.content?.doctor?.id)

            if (user == null || user.uid.isNullOrEmpty()) {
                FirebaseUserHelper.getUserFromFirebaseCallAndChat(
                    this, "action_chat",
                    item.content?.doctor?.id,
                    "",
                    0,
                    mWaitDialog
                )
            } else {
                FirebaseUserHelper.openChatActivity(
                    this,
                    user.uid
                )
            }
        }

    }

    /**
     * Nothing opens when the card has no prescription file, and the same holds for the invoice
     * below.
     */
    override fun onViewPrescriptionClick(item: ActivitiesDashboard) {
        item.content?.file?.let {
            val title = getString(R.string.prescriptions)
            openInvoicePrescriptionActivity(it, title)
        }
    }

    override fun onViewInvoiceClick(item: ActivitiesDashboard) {
        item.content?.invoice_file?.let {
            val title = getString(R.string.hint_invoice)
            openInvoicePrescriptionActivity(it, title)
        }
    }

    /**
     * After the user confirms, the branch depends on two things: whether the doctor is cached
     * locally with a uid and whether the appointment is flagged is_ios_doctor_app. Each of the
     * four combinations uses a different FirebaseUserHelper entry point.
     */
    private fun callAPIStartConsultationCall(
        activitiesDashboard: ActivitiesDashboard,
        appointmentId: Long?,
        type: Int,
    ) {
        // A null, zero or negative appointment id skips the dialog and shows the generic error
        // instead.
        if (appointmentId != null && appointmentId > 0L) {
            AppAndroidUtils.openAlertDialog(this, "Consultation Call",
                "Are you sure want to start call?",
                object : AppAndroidUtils.Companion.OnAlertDialogSelectListener {
                    override fun onPositiveButtonClick() {
                        val doctorUser: User? =
                            RealmHelper.getInstance().getUserById(activitiesDashboard.content?.doctor?.id)
                        if (doctorUser == null || doctorUser.uid.isNullOrEmpty()) {
                            if (activitiesDashboard.appointment?.is_ios_doctor_app == true) {
                                FirebaseUserHelper.getIOSUserFromFirebaseCall(
                                    this@MyActivitiesActivity,
                                    activitiesDashboard,
                                    appointmentId, type, mWaitDialog
                                )
                            } else {
                                // This branch passes only the doctor id and the "action_call"
                                // action. The type and appointment id are not forwarded here.
                                FirebaseUserHelper.getUserFromFirebaseCallAndChat(
                                    this@MyActivitiesActivity,
                                    "action_call",
                                    activitiesDashboard.content?.doctor?.id,
                                    "",
                                    0,
                                    mWaitDialog
                                )
                            }
                        } else {
                            if (activitiesDashboard.appointment?.is_ios_doctor_app == true) {
                                FirebaseUserHelper.startOutGoingCallForIOSDoctor(
                                    this@MyActivitiesActivity,
                                    doctorUser,
                                    activitiesDashboard,
                                    appointmentId, type, mWaitDialog
                                )
                            } else {
                                // With a cached doctor on a non-iOS app, the call opens directly
                                // with the appointment's video link and the call type.
                                FirebaseUserHelper.openOutgoingCallActivity(
                                    this@MyActivitiesActivity,
                                    doctorUser,
                                    activitiesDashboard.appointment?.show_video_consultation_link, type
                                )
                            }
                        }
                    }

                })
        } else {
            showErrorDialog()
        }
    }

    private fun callSetHandoutLikeFavouriteApi(
        handoutId: String,
        childId: String,
        isMarked: Boolean,
        isLike: Boolean,
        position: Int,
    ) {
        // The network is checked before the loader is shown, so an offline tap shows only the
        // no-internet dialog.
        if (!NetworkUtilities.isInternet(this)) {
            showNoInternetDialog()
            return
        }
        showLoader()
        // The if expression chooses the like or the favourite request, and the scheduler and
        // subscribe chain below applies to whichever one was chosen.
        disposableSetLikeFavourite =
            if (isLike) {
                RetrofitApiClient.createService(ApiInterface::class.java)
                    .callSetLike(
                        handoutId,
                        HandoutSetLikeRequest(childId, isMarked)
                    )
            } else {
                RetrofitApiClient.createService(ApiInterface::class.java)
                    .callSetFavourite(
                        handoutId,
                        HandoutSetFavouriteRequest(childId, isMarked)
                    )
            }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    if (response.isSuccessful) {
                        // Only favourite changes show the server's message, while like changes
                        // update the card without a toast.
                        if (!isLike) {
                            showToast(response.body()?.message)
                        }
                        // The card at the reported position takes the handout returned by the
                        // server, which may be null, so the like and favourite state shown comes
                        // from the server response.
                        notificationList[position].handout = response.body()?.handout
                        dashboardNotificationListAdapter.notifyDataSetChanged()
                    } else {
                        if (response.code() == 401) {
                            handleAuthorizationFailed()
                        } else {
                            // show an error message
                            val error = ErrorUtils.parseError(response)
                            showAPIErrorDialog(error.message)
                        }

                    }
                    // The loader is dismissed after both the success and the failure branches of a
                    // completed response.
                    dismissLoader()
                }, { e ->
                    dismissLoader()
                    showErrorDialog()
                })
    }

    private fun callDeleteActivityApi(parentId: String, activityId: String, itemPosition: Int) {
        if (!NetworkUtilities.isInternet(this)) {
            showNoInternetDialog()
            return
        }
        showLoader()
        disposableDeleteActivity =
            RetrofitApiClient.createService(ApiInterface::class.java)
                .callDeleteDashboardActivity(parentId, activityId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    if (response.isSuccessful) {
                        showToast(response.body()?.message)
                        // The row is removed locally by its stored position only after the server
                        // confirms the delete, and the timeline is not fetched again.
                        notificationList.removeAt(itemPosition)
                        dashboardNotificationListAdapter.notifyItemRemoved(itemPosition)
                        dashboardNotificationListAdapter.notifyDataSetChanged()
                        // Checks whether that removal left the list empty.
                        updateResults()
                        dismissLoader()
                    } else {
                        if (response.code() == 401) {
                            handleAuthorizationFailed()
                            dismissLoader()
                        } else {
                            dismissLoader()
                            val error = ErrorUtils.parseError(response)
                            showAPIErrorDialog(error.message!!)
                        }

                    }
                }, { e ->
                    dismissLoader()
                    showErrorDialog()
                })
    }

    private fun callCancelAppointmentApi(
        appointmentId: String,
    ) {
        if (!NetworkUtilities.isInternet(this)) {
            showNoInternetDialog()
            return
        }
        showLoader()
        disposableCancelAppointment =
            RetrofitApiClient.createService(ApiInterface::class.java)
                .callCancelAppointment(appointmentId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    dismissLoader()
                    if (response.isSuccessful) {
                        showToast(response.body()?.message)
                        // Instead of changing a single card, the whole timeline is reloaded from
                        // the server.
                        setUpDataWithView()
                    } else {
                        if (response.code() == 401) {
                            handleAuthorizationFailed()
                        } else {
                            // show an error message
                            val error = ErrorUtils.parseError(response)
                            showAPIErrorDialog(error.message)
                        }

                    }
                }, { e ->
                    dismissLoader()
                    showErrorDialog()
                })
    }


    /**
     * Every request is disposed on destroy, so responses that arrive later are dropped and never
     * touch views. The isInitialized checks are needed because each lateinit disposable is only
     * assigned once its call starts.
     */
    override fun onDestroy() {
        // After the disposables below are disposed, responses that arrive late are dropped.
        super.onDestroy()
        if (::disposableGetChildList.isInitialized) disposableGetChildList.dispose()
        if (::disposableCancelAppointment.isInitialized) disposableCancelAppointment.dispose()
        if (::disposableGetNotificationList.isInitialized) disposableGetNotificationList.dispose()
        if (::disposableSetLikeFavourite.isInitialized) disposableSetLikeFavourite.dispose()
        if (::disposableDeleteActivity.isInitialized) disposableDeleteActivity.dispose()
        if (::disposableCallInitiate.isInitialized) disposableCallInitiate.dispose()
        // Closes any loader still shown by a request that was interrupted.
        dismissLoader()
    }


}
