/*
 * Shows the signed-in parent's dashboard activity feed in a swipe-to-refresh list and turns taps
 * on its cards into new screens or network calls. A fetch from the dashboard notification endpoint
 * fills notificationList, which the adapter holds by reference. The same fetch replaces
 * parentChildrenList, which appointment booking later searches. Card callbacks arrive through the
 * two listener interfaces: some open a screen directly, while others first confirm in a dialog and
 * then cancel, delete, like or favourite, or start a consultation call. Each Rx request stores its
 * Disposable in a field so onStop can dispose them all and onStart can restart a feed load cut
 * short that way.
 */
package com.soldarel.connect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.soldarel.connect.R
import com.soldarel.connect.activity.AddDoctorActivity
import com.soldarel.connect.activity.AppointmentTimeSlotActivity
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.PayNowActivity
import com.soldarel.connect.activity.WebViewActivity
import com.soldarel.connect.adapters.DashboardNotificationListAdapter
import com.soldarel.connect.adapters.OnHandoutClickListener
import com.soldarel.connect.base.BaseFragment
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
import com.soldarel.connect.model.handouts.HandoutData
import com.soldarel.connect.model.handouts.HandoutSetFavouriteRequest
import com.soldarel.connect.model.handouts.HandoutSetLikeRequest
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.network.APIError
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.AppAndroidUtils.Companion.hideKeyboard
import com.soldarel.connect.util.AppAndroidUtils.Companion.isNetWorkAvailable
import com.soldarel.connect.util.AppAndroidUtils.Companion.isNetWorkAvailableNoMsg
import com.soldarel.connect.util.AppAndroidUtils.Companion.showLongToastMessage
import com.soldarel.connect.util.AppWaitDialog
import com.soldarel.connect.util.NetworkUtilities
import com.soldarel.connect.util.SharedPreferenceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.URL
import kotlinx.android.synthetic.main.fragment_activities.*
import org.jitsi.meet.sdk.JitsiMeetUserInfo

/**
 * Must be hosted by MainActivity: onCreate casts the host to it, and the adapter, dialogs and
 * clinic-list booking all rely on that cast.
 */
class ActivitiesFragment: BaseFragment(), OnDashboardNotificationItemClickListener,OnHandoutClickListener {

    private var disposableCancelAppointment: Disposable? = null
    private var dashboardNotificationListAdapter: DashboardNotificationListAdapter? = null
    private var disposableGetNotificationList: Disposable? = null
    private var disposableSetLikeFavourite: Disposable? = null
    /**
     * This list instance is handed to the adapter in setUpDataWithView, so it is only ever cleared
     * and refilled in place, never reassigned; changing it and then notifying the adapter is how
     * the list updates. The positions passed in the Pair callbacks index into this list.
     */
    private val notificationList = mutableListOf<ActivitiesDashboard>()
    private var disposableDeleteActivity: Disposable? = null
    private var disposableCallInitiate: Disposable? = null
    private var mWaitDialog: AppWaitDialog? = null
    /**
     * Holds a default Data() until onCreate loads the stored user from shared preferences.
     */
    private var userData = Data()
    /**
     * Filled in onCreate with the user's display name and email, plus an avatar URL when a profile
     * image is stored.
     */
    private var userInfo = JitsiMeetUserInfo()
    /**
     * Replaced on every successful, non-empty feed fetch; onBookAnAppointmentButtonClick looks up
     * the card's child here by id.
     */
    var parentChildrenList = mutableListOf<Children>()
    var mActivity: MainActivity? = null


    /**
     * Runs before any view exists, so only the host reference, the wait dialog and the user
     * details are prepared here. The avatar is set only for a non-empty image string, because
     * URL() must parse it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = (activity as MainActivity)
        mWaitDialog = AppWaitDialog(activity as AppCompatActivity)
        userData = SharedPreferenceManager.getUserInfo(mActivity)
        userInfo.setDisplayName(userData.name)
        userInfo.setEmail(userData.email)
        val profileImage = userData.profile_image
        if (!profileImage.isNullOrEmpty()) userInfo.setAvatar(URL(profileImage))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_activities, container, false)
    }

    /**
     * The fragment_activities views can be reached here, so the list is built and the first fetch
     * starts before the refresh and retry listeners are attached.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpDataWithView()
        setUpViewListener()
    }

    /**
     * Clears both lists and builds a fresh layout manager and adapter around notificationList,
     * then fetches again. The cancel flow also calls it to rebuild the feed from the server.
     */
    private fun setUpDataWithView() {
        notificationList.clear()
        parentChildrenList.clear()
        // layoutManager stays null when the RecyclerView is absent, and the safe-call assignment
        // below is then skipped as well.
        val layoutManager = recyclerViewNotification?.let {
            LinearLayoutManager(mActivity)
        }
        recyclerViewNotification?.layoutManager = layoutManager
        dashboardNotificationListAdapter =
            DashboardNotificationListAdapter(notificationList, mActivity as MainActivity, this)
        recyclerViewNotification?.adapter = dashboardNotificationListAdapter
        fetchNotificationData()
    }

    private fun setUpViewListener() {
        // When offline, the pull-to-refresh spinner is stopped at once and nothing is fetched.
        swipeRefreshLayout?.setOnRefreshListener {
            if (isNetWorkAvailable()) {
                fetchNotificationData()
            } else swipeRefreshLayout?.isRefreshing = false
        }

        // The retry button is only made visible for the no-internet message (see showErrorLayout),
        // so it only reruns a load that failed for lack of a connection.
        textViewRetry?.setOnClickListener {
            fetchNotificationData()
        }
    }

    /**
     * Uses the check that shows no message; when offline, the error layout shows the no-internet
     * text, which also reveals the retry button.
     */
    private fun fetchNotificationData() {
        if (isNetWorkAvailableNoMsg()) {
            callNotificationListApi(SharedPreferenceManager.getUserId(mActivity))
        } else showErrorLayout(getString(R.string.no_internet_connection))
    }

    /**
     * Shows the loader, then handles the reply on the main thread. A successful reply with
     * activities fills the list, stores the children and hides the error layout. A null body or an
     * empty activity list shows the "no notification yet" message. A 401 goes to
     * handleAuthorizationFailed, and any other error code shows the parsed message. Every onNext
     * and onError path dismisses the loader and stops the refresh spinner.
     */
    private fun callNotificationListApi(parentId: String) {
        showLoader()
        disposableGetNotificationList = RetrofitApiClient.createService(ApiInterface::class.java)
            .callGetDashboardNotificationList(parentId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    // Both checks are needed: a body with a null or empty activities list counts
                    // as "no notifications", not as data.
                    if ((response.body() != null) && !(response.body()?.activities).isNullOrEmpty()) {
                        mActivity?.runOnUiThread {
                            setDashboardNotificationData(response.body() ?: DashboardNotificationResponse())
                        }
                        // A missing parent_children field leaves an empty list, so a later booking
                        // tap falls back to a blank Children().
                        parentChildrenList = response.body()?.parent_children ?: mutableListOf()
                        hideErrorLayout()
                    } else {
                        showErrorLayout(getString(R.string.you_don_t_have_any_notification_yet))
                    }
                } else {
                    if (response.code() == 401) {
                        handleAuthorizationFailed()
                    } else {
                        val error = ErrorUtils.parseError(response)
                        showAPIErrorDialog(error.message!!)
                    }
                }
                dismissLoader()
                swipeRefreshLayout?.isRefreshing = false
            }, { throwable ->
                dismissLoader()
                swipeRefreshLayout?.isRefreshing = false
                showErrorDialog()
            })
    }

    /**
     * Hides both the list and the refresh layout and shows the message panel. The retry button
     * appears only when the message text equals the no_internet_connection string; for example,
     * the empty-feed message leaves it hidden. Because swipeRefreshLayout is hidden too,
     * pull-to-refresh cannot be used while this panel is shown.
     */
    fun showErrorLayout(messages: String) {
        swipeRefreshLayout?.isRefreshing = false
        swipeRefreshLayout?.visibility = View.GONE
        recyclerViewNotification?.visibility = View.GONE
        layoutNoInternet?.visibility = View.VISIBLE
        textViewNoData?.visibility = View.VISIBLE
        if (messages == getString(R.string.no_internet_connection)) textViewRetry?.visibility =
            View.VISIBLE
        else
            textViewRetry?.visibility = View.GONE
        textViewNoData?.text = messages
    }

    /**
     * Reverses showErrorLayout and also stops any refresh spinner left running by a
     * pull-to-refresh.
     */
    fun hideErrorLayout() {
        layoutNoInternet?.visibility = View.GONE
        recyclerViewNotification?.visibility = View.VISIBLE
        swipeRefreshLayout?.visibility = View.VISIBLE
        swipeRefreshLayout?.isRefreshing = false
    }

    fun setDashboardNotificationData(response: DashboardNotificationResponse) {
        // Refresh and retry reload the whole list, so drop the previous items first
        notificationList.clear()
        // A null activities field becomes an empty list, so the adapter then shows no cards rather
        // than the old ones.
        notificationList.addAll(response.activities ?: mutableListOf())
        dashboardNotificationListAdapter?.notifyDataSetChanged()
    }

    /**
     * A card with no child_id passes an empty string to the add-doctor screen.
     */
    override fun onAddDoctorButtonClick(item: ActivitiesDashboard) {
        startActivity(
            AddDoctorActivity.getIntent(
                mActivity,
                item.child_id ?: ""
            )
        )
    }

    /**
     * Builds a ChildDoctor from the card's doctor and picks the first child in parentChildrenList
     * whose id matches the card's child_id, or a blank Children() if none matches. Name and image
     * are copied from the card only when the list is non-empty. When a match is found, this writes
     * into that element of parentChildrenList itself, because children refers to the same object.
     * MainActivity then loads the doctor's clinics to continue booking.
     */
    override fun onBookAnAppointmentButtonClick(item: ActivitiesDashboard) {
        val doctor = ChildDoctor()
        doctor.doctor_id = item.content?.doctor?.id ?: ""
        doctor.doctor_name = item.content?.doctor?.name
        doctor.doctor_profile_img = item.content?.doctor?.profile_image
        doctor.specialization = item.content?.doctor?.specialization
        doctor.education_ary = item.content?.doctor?.qualifications
        doctor.doctor_gender = item.content?.doctor?.gender
        var children = Children()
        if (parentChildrenList.isNotEmpty()) {
            for (i in parentChildrenList) {
                if (item.child_id == i.id) {
                    children = i
                    break
                }
            }
            children.name = item.content?.child?.name
            children.profile_image = item.content?.child?.profile_image
        }

        mActivity?.getDoctorClinicList(doctor, children)
    }

    /**
     * Opens the time slot screen in edit mode for the card's existing appointment, fixing
     * typeOfClinic to "OFFLINE" and passing an empty clinic response, service id 0 and no video
     * fee or booking type. appointmentId uses toString() on a nullable Long, so a card with no
     * appointment id sends the text "null".
     */
    override fun onEditAppointmentButtonClick(item: ActivitiesDashboard) {
        val doctor = ChildDoctor()
        doctor.doctor_id = item.content?.doctor?.id ?: ""
        doctor.doctor_name = item.content?.doctor?.name
        doctor.doctor_profile_img = item.content?.doctor?.profile_image
        doctor.specialization = item.content?.doctor?.specialization
        doctor.education_ary = item.content?.doctor?.qualifications
        doctor.doctor_gender = item.content?.doctor?.gender
        startActivity(
            AppointmentTimeSlotActivity.getIntent(activity = mActivity as MainActivity,
                doctor = doctor,
                childId = item.child_id ?: "",
                childName = item.content?.child?.name ?: "",
                headerDate = AppAndroidUtils.getDateMMMddYYYYformatFromUTC(item.content?.appointment?.start_time),
                selectedClinicId = item.content?.appointment?.clinic_id ?: "",
                typeOfClinic = "OFFLINE",
                videoFee = "",
                schedule = item.content?.appointment?.schedule ?: "",
                selectedClinicName = item.content?.clinic?.name ?: "",
                isEdit = true,
                clinicResponse = GetClinicListResponse(),
                clinicServiceId = 0,
                bookingType = "",
                appointmentTimeSlot = item.content?.appointment ?: AppointmentTimeslot(),
                    appointmentId = item.appointment?.id.toString()
            )
        )
    }

    /**
     * The cancel request is keyed by the card's resource_id, or an empty string when it is
     * missing, and only runs after the user confirms.
     */
    override fun onCancelAppointmentButtonClick(item: ActivitiesDashboard) {
        AppAndroidUtils.openAlertDialog(mActivity as MainActivity,
            "Cancel an appointment?",
            "Are you sure want to cancel an appointment?",
            object : AppAndroidUtils.Companion.OnAlertDialogSelectListener {
                override fun onPositiveButtonClick() {
                    callCancelAppointmentApi(item.resource_id ?: "")
                }
            })

    }

    override fun onHandoutItemClick(item: ActivitiesDashboard) {
        // HTML handouts open a public page built from the handout slug; any other type opens the
        // raw file URL, or an empty link when no file is set.
        val link = if(item.content?.handout_type == "HTML")  "https://api.handouts.example/public_handout/${item.content?.slug}" else item.content?.file ?: ""
        startActivity(
            WebViewActivity.getIntent(
                mActivity, link, item.content?.name ?: ""
            )
        )
    }

    /**
     * first is the card's adapter position and second is the card itself; the position is kept so
     * the card can be removed once the server confirms the delete.
     */
    override fun onDeleteHandoutCard(item: Pair<Int, ActivitiesDashboard>) {
        AppAndroidUtils.openAlertDialog(mActivity as MainActivity,
            "Delete Activity?",
            "Are you sure want to delete this activity?",
            object : AppAndroidUtils.Companion.OnAlertDialogSelectListener {
                override fun onPositiveButtonClick() {
                    callDeleteActivityApi(SharedPreferenceManager.getUserId(mActivity),
                        item.second.id ?: "", item.first)
                }
            })
    }

    override fun onClickOfLikeButton(
        isChecked: Boolean,
        item: Pair<Int, ActivitiesDashboard>,
    ) {
        // isChecked is the new state the user selected, and isLike = true chooses the like
        // endpoint over the favourite one.
        callSetHandoutLikeFavouriteApi(
            handoutId =item.second.content?.handout_id?:"",
            childId= item.second.child_id ?:"",
            isMarked = isChecked,
            isLike = true,
            position = item.first
        )
    }

    override fun onClickOfFavouriteButton(
        isChecked: Boolean,
        item: Pair<Int, ActivitiesDashboard>,
    ) {
        // Same call as a like, but isLike = false sends it to the favourite endpoint.
        callSetHandoutLikeFavouriteApi(
            handoutId = item.second.content?.handout_id?:"",
            childId = item.second.child_id ?:"",
            isMarked = isChecked,
            isLike = false,
            position = item.first)
    }

    override fun onConsultNowButtonClick(item: ActivitiesDashboard) {

        // purpose_of_visit picks the call type: "Tele-consultation" passes 1, while "Home Care"
        // and "Video-consultation" pass 2. Any other value, including null, does nothing.
        when (item.appointment?.purpose_of_visit) {
            "Tele-consultation" -> {
                callAPIStartConsultationCall(
                    item,
                    item.appointment?.id,
                    1
                )
            }
            "Home Care", "Video-consultation" -> {
                callAPIStartConsultationCall(
                    item,
                    item.appointment?.id,
                    2
                )
            }
        }
    }

    override fun onPayNowButtonClick(item: ActivitiesDashboard) {
        // The keyboard is hidden before leaving, then the payment screen opens with the
        // appointment's payment link, or an empty link when there is none.
        hideKeyboard(mActivity)
        startActivity(PayNowActivity.getIntent(mActivity,item.appointment?.teleconsultation_payment_link ?: "","Consultation Payment"))
    }

    override fun onChatNowButtonClick(item: ActivitiesDashboard, position: Int) {
        // Only cards titled exactly "Chat Notification" respond to this tap. If the doctor is
        // cached in Realm with a non-empty uid, the chat opens at once. Otherwise, either because
        // there is no cached user or its uid is empty, FirebaseUserHelper looks the doctor up with
        // "action_chat" while the wait dialog is shown.
        if (item.title == "Chat Notification") {
            val receiver: User? = RealmHelper.getInstance()
                .getUserById(item.content?.doctor?.id)
            if (receiver != null) {
                if (!receiver.uid.isNullOrEmpty()) {
                    FirebaseUserHelper.openChatActivity(
                        (mActivity as AppCompatActivity),
                        receiver.uid
                    )
                    return
                } else {
                    FirebaseUserHelper.getUserFromFirebaseCallAndChat(
                        mActivity as AppCompatActivity,
                        "action_chat",
                        item.content?.doctor?.id,
                        "",
                        0,
                        mWaitDialog
                    )
                }
            } else {
                FirebaseUserHelper.getUserFromFirebaseCallAndChat(
                    mActivity as AppCompatActivity,
                    "action_chat",
                    item.content?.doctor?.id,
                    "",
                    0,
                    mWaitDialog
                )
            }
        }
    }

    override fun onViewPrescriptionClick(item: ActivitiesDashboard) {
        // Does nothing when the card has no file; the invoice handler below follows the same rule
        // for invoice_file.
        item.content?.file?.let {
            mActivity?.openInvoicePrescriptionActivity(
                it,
                getString(R.string.prescriptions)
            )
        }
    }

    override fun onViewInvoiceClick(item: ActivitiesDashboard) {
        item.content?.invoice_file?.let {
            mActivity?.openInvoicePrescriptionActivity(
                it,
                getString(R.string.hint_invoice)
            )
        }
    }

    /**
     * Opens the handout's shareable link in the web view, or an empty link when none is set.
     */
    override fun onHandoutClick(item: HandoutData) {
        startActivity(WebViewActivity.getIntent(mActivity,item.shareable_link ?:"",getString(R.string.hint_handout_detail)))
    }

    /**
     * An appointment id that is null or not above 0 (for example 0) only shows the generic error
     * toast, with no dialog. Once the user confirms, the doctor is looked up in Realm. Routing
     * then depends on whether a cached uid exists and whether is_ios_doctor_app is true; a null
     * flag counts as false.
     */
    private fun callAPIStartConsultationCall(
        activitiesDashboard: ActivitiesDashboard,
        appointmentId: Long?,
        type: Int,
    ) {
        if (appointmentId != null && appointmentId > 0) {
            AppAndroidUtils.openAlertDialog(mActivity as MainActivity,
                "Consultation Call",
                "Are you sure want to start call?",
                object : AppAndroidUtils.Companion.OnAlertDialogSelectListener {
                    override fun onPositiveButtonClick() {
                        // The lookup runs when the user confirms rather than when the card is
                        // tapped, so it uses whatever Realm holds at that moment.
                        val receiver: User? = RealmHelper.getInstance()
                            .getUserById(activitiesDashboard.content?.doctor?.id)
                        if (receiver != null) {
                            if (!receiver.uid.isNullOrEmpty()) {
                                if (activitiesDashboard.appointment?.is_ios_doctor_app == true) {
                                    // A cached uid with an iOS doctor app uses the iOS outgoing
                                    // call with the appointment id and type. Otherwise the
                                    // outgoing call screen opens with the video consultation link.
                                    FirebaseUserHelper.startOutGoingCallForIOSDoctor(
                                        mActivity, receiver, activitiesDashboard,
                                        appointmentId, type, mWaitDialog
                                    )
                                } else {
                                    FirebaseUserHelper.openOutgoingCallActivity(
                                        mActivity, receiver, activitiesDashboard.appointment?.show_video_consultation_link, type)
                                }
                            } else {
                                // With no usable cached uid, the doctor is first fetched from
                                // Firebase: through the iOS call lookup when the flag is set, or
                                // the shared call-and-chat lookup with "action_call" when it is
                                // not.
                                if (activitiesDashboard.appointment?.is_ios_doctor_app == true) {
                                    FirebaseUserHelper.getIOSUserFromFirebaseCall(
                                        mActivity, activitiesDashboard,
                                        appointmentId, type, mWaitDialog
                                    )
                                } else {
                                    FirebaseUserHelper.getUserFromFirebaseCallAndChat(
                                        mActivity as AppCompatActivity,
                                        "action_call",
                                        activitiesDashboard.content?.doctor?.id,
                                        "",
                                        0,
                                        mWaitDialog
                                    )
                                }
                            }
                        } else {
                            if (activitiesDashboard.appointment?.is_ios_doctor_app == true) {
                                FirebaseUserHelper.getIOSUserFromFirebaseCall(
                                    mActivity, activitiesDashboard,
                                    appointmentId, type, mWaitDialog
                                )
                            } else {
                                FirebaseUserHelper.getUserFromFirebaseCallAndChat(
                                    mActivity as AppCompatActivity,
                                    "action_call",
                                    activitiesDashboard.content?.doctor?.id,
                                    "",
                                    0,
                                    mWaitDialog
                                )
                            }
                        }
                    }
                })
        } else {
            showLongToastMessage(getString(R.string.error_something_went_wrong))
        }
    }

    /**
     * When offline, only a toast is shown and no loader appears. Otherwise the like or favourite
     * endpoint is called with the child id and the selected state. On success, the card at
     * position (for example 3 gives notificationList[3]) takes the handout returned by the server,
     * and the list is redrawn.
     */
    private fun callSetHandoutLikeFavouriteApi(
        handoutId: String,
        childId: String,
        isMarked: Boolean, isLike: Boolean,
        position: Int,
    ) {
        if (!NetworkUtilities.isInternet(mActivity)) {
            showToast(getString(R.string.hint_networkError))
            return
        }
        showLoader()
        disposableSetLikeFavourite = (if (isLike) RetrofitApiClient.createService(ApiInterface::class.java).callSetLike(
            handoutId = handoutId,
            setLikeFavRequest = HandoutSetLikeRequest(childId,isMarked))
            else RetrofitApiClient.createService(ApiInterface::class.java).callSetFavourite(
            handoutId = handoutId,
            setFavRequest = HandoutSetFavouriteRequest(childId,isMarked)))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    showToast(response.body()?.message)
                    // The server's handout replaces the card's copy so the like and favourite
                    // state shown comes from the reply; a body without a handout leaves this field
                    // null.
                    notificationList[position].handout = response.body()?.handout
                    dashboardNotificationListAdapter?.notifyDataSetChanged()
                } else {
                    if (response.code() == 401) handleAuthorizationFailed()
                    else {
                        val error: APIError = ErrorUtils.parseError(response)
                        showAPIErrorDialog(error.message)
                    }
                }
                dismissLoader()
            }, { throwable ->
                dismissLoader()
                showErrorDialog()
            })
    }


    /**
     * When offline, a no-internet dialog is shown and no request is sent. On success, the card at
     * itemPosition is removed from the shared list, and the adapter is then told about the change.
     */
    private fun callDeleteActivityApi(
        parentId: String,
        activityId: String,
        itemPosition: Int,
    ) {
        if (!NetworkUtilities.isInternet(mActivity)) {
            showNoInternetDialog()
            return
        }
        showLoader()
        disposableDeleteActivity = RetrofitApiClient.createService(ApiInterface::class.java)
            .callDeleteDashboardActivity(parentId, activityId).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({ response ->
                if (response.isSuccessful) {
                    showToast(response.body()?.message)
                    notificationList.removeAt(itemPosition)
                    dashboardNotificationListAdapter?.notifyItemRemoved(itemPosition)
                    dashboardNotificationListAdapter?.notifyDataSetChanged()
                } else {
                    if (response.code() == 401) handleAuthorizationFailed()
                    else {
                        val error = ErrorUtils.parseError(response)
                        showAPIErrorDialog(error.message!!)
                    }
                }
                dismissLoader()
            }, { throwable ->
                dismissLoader()
                showErrorDialog()
            })
    }

    /**
     * On success, the whole fragment state is rebuilt through setUpDataWithView rather than
     * patching one card, so the cancelled appointment's new state comes from a fresh fetch.
     */
    private fun callCancelAppointmentApi(appointmentId: String) {
        if (!NetworkUtilities.isInternet(mActivity)) {
            showNoInternetDialog()
            return
        }
        showLoader()
        disposableCancelAppointment = RetrofitApiClient.createService(ApiInterface::class.java)
            .callCancelAppointment(appointmentId).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({ response ->
                if (response.isSuccessful) {
                    showToast(response.body()?.message)
                    setUpDataWithView()
                } else {
                    if (response.code() == 401) handleAuthorizationFailed()
                    else {
                        val error = ErrorUtils.parseError(response)
                        showAPIErrorDialog(error.message!!)
                    }
                }
                dismissLoader()
            }, { throwable ->
                dismissLoader()
                showErrorDialog()
            })
    }

    override fun onStart() {
        super.onStart()
        // A feed load cut off by the last stop (no cards and no message shown) starts again.
        if (disposableGetNotificationList?.isDisposed == true && notificationList.isEmpty() && layoutNoInternet?.visibility != View.VISIBLE)
            fetchNotificationData()
    }

    /**
     * Disposing stops any pending callback from touching views after the fragment stops; onStart
     * loads a feed so cut off again. A disposed request never reaches its own dismissLoader call,
     * so the loader is dismissed here instead.
     */
    override fun onStop() {
        super.onStop()
        disposableCancelAppointment?.dispose()
        disposableGetNotificationList?.dispose()
        disposableSetLikeFavourite?.dispose()
        disposableDeleteActivity?.dispose()
        disposableCallInitiate?.dispose()
        dismissLoader()
    }
}
