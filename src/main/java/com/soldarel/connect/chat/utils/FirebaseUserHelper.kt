/*
 * Looks up doctor accounts in the Firebase Realtime Database "users" node, caches matches in
 * Realm, builds patient profile records and starts chat or outgoing-call screens. Every lookup
 * runs the same single-shot query for role "doctor", then scans the children for one whose "id"
 * matches and whose "api" equals the current API name, and stops at the first match. The matched
 * snapshot becomes a User through getUserFromDataSnapShot and is saved before any screen opens.
 * For iOS doctors an extra call to initiate the consultation runs between the match and the call
 * screen, and the wait dialog is shown and hidden around each step.
 */
package com.soldarel.connect.chat.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.soldarel.connect.R
import com.soldarel.connect.activity.CallerOutgoingActivity
import com.soldarel.connect.chat.activities.ChatActivity
import com.soldarel.connect.chat.model.Message
import com.soldarel.connect.chat.model.User
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.dashboardNotifications.ActivitiesDashboard
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.AppWaitDialog
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object FirebaseUserHelper {

    /**
     * Runtime permissions covering camera, external storage and audio recording or settings.
     */
    private val defaultPermission =
            arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.RECORD_AUDIO
            )


    /**
     * Only a non-empty id is checked; any such user is passed to saveObjectToRealm whether or not
     * a copy is already stored.
     */
    fun checkUserIsExitNotExitThenSave(user: User) {
        if (!user.id.isNullOrEmpty()) {
            RealmHelper.getInstance().saveObjectToRealm(user)
        }
    }

    fun checkUserSaveInRealm(uid: String?) {
        if (!uid.isNullOrEmpty()) {
            val user = RealmHelper.getInstance().getUserById(uid)
            // A network fetch happens only when Realm has no user for this uid or the stored one
            // has an empty uid; otherwise the cached copy is kept.
            if (user == null || TextUtils.isEmpty(user.uid))
                getUserFromFirebase(uid)
        }
    }

    /**
     * Fires once and does not wait; the result is cached in Realm later, so callers cannot read it
     * right after this returns.
     */
    private fun getUserFromFirebase(uid: String?) {
        try {
            FirebaseDatabase.getInstance().reference
                    .child("users")
                    .orderByChild("role")
                    .equalTo("doctor")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.d("UserFromFirebase = ", "Error: " + databaseError.message)
                        }

                        override fun onDataChange(dataSnapshotList: DataSnapshot) {
                            Log.d("UserFromFirebase", "getting firebase data")
                            try {
                                for (dataSnapshot in dataSnapshotList.children) {
                                    // Kotlin's toString on a null value gives the text "null", so
                                    // a child with no "id" field yields "null" and never matches a
                                    // real uid.
                                    val id = dataSnapshot.child("id").value.toString()
                                    val role = dataSnapshot.child("role").value.toString()
                                    val api = dataSnapshot.child("api").value.toString()
                                    // Both operands are different literals, so currentApi is
                                    // "production" and only records tagged with that api are
                                    // accepted.
                                    val currentApi = if ("release" == "staging")
                                        "stage" else "production"
                                    // The match is on the stored "id" field, not the snapshot key,
                                    // even though the saved User takes its uid from the key; uid
                                    // is non-empty here because the only caller checks it first.
                                    if (id == uid.toString() && role == "doctor" &&
                                            api == currentApi) {
                                        val user = getUserFromDataSnapShot(dataSnapshot)
                                        checkUserIsExitNotExitThenSave(user)
                                        break
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the same patient fields as getUserInfo, but as a map that also carries the FCM token
     * and device name; the role is always "patient".
     */
    fun getUserInfoHashMap(children: Children, uid: String?, user: Data, fcmToken: String): Map<String, Any> {
        val userInfo = HashMap<String, Any>()
        // A null children.id becomes the text "null" here, whereas getUserInfo stores an empty
        // string for it.
        userInfo["id"] = children.id.toString()
        userInfo["uid"] = uid ?: ""
        userInfo["userName"] = children.name ?: ""
        userInfo["phone"] = user.mobile ?: ""
        userInfo["email"] = user.email ?: ""
        // A null or empty profile image falls back to a fixed default image address.
        if (!children.profile_image.isNullOrEmpty())
            userInfo["imagePath"] = children.profile_image ?: ""
        else
            userInfo["imagePath"] = "https://assets.example/default_user_img.png"
        userInfo["role"] = "patient"
        userInfo["status"] = "Hey there! I am using Medora Link"
        userInfo["appVer"] = "1.47"
        userInfo["platform"] = "android"
        if ("release" == "staging")
            userInfo["api"] = "stage"
        else
            userInfo["api"] = "production"

        userInfo["dateTime"] = AppAndroidUtils.getCurrentDateYYYYMMDDHHMMSS()
        userInfo["notificationTokens"] = fcmToken
        // Joined as MODEL-MANUFACTURER-RELEASE with hyphens, so a hyphen inside the model name
        // makes the parts ambiguous.
        userInfo["deviceName"] = Build.MODEL + "-" + Build.MANUFACTURER + "-" + Build.VERSION.RELEASE
        return userInfo
    }

    /**
     * Typed counterpart of getUserInfoHashMap without the token and device name fields.
     */
    fun getUserInfo(children: Children, uid: String?, user: Data): User {
        val pojoUser = User()
        pojoUser.id = children.id ?: ""
        pojoUser.uid = uid ?: ""
        pojoUser.userName = children.name ?: ""
        pojoUser.phone = user.mobile ?: ""
        pojoUser.email = user.email ?: ""
        if (!children.profile_image.isNullOrEmpty())
            // The non-null assertion is guarded by the isNullOrEmpty check on the line above.
            pojoUser.imagePath = children.profile_image!!
        else
            pojoUser.imagePath = "https://assets.example/default_user_img.png"
        pojoUser.role = "patient"
        pojoUser.status = "Hey there! I am using Medora Link"
        pojoUser.appVer = "1.47"
        pojoUser.platform = "android"
        if ("release" == "staging")
            pojoUser.api = "stage"
        else
            pojoUser.api = "production"

        pojoUser.dateTime = AppAndroidUtils.getCurrentDateYYYYMMDDHHMMSS()
        return pojoUser
    }

    /**
     * Shows the wait dialog, finds the doctor by doctorId and, after caching them, opens the call
     * screen for "action_call" or the chat screen for "action_chat".
     */
    fun getUserFromFirebaseCallAndChat(context: AppCompatActivity?,
                                       comingType: String,
                                       doctorId: String?,
                                       link: String?,
                                       appointmentType: Int,
                                       mWaitDialog: AppWaitDialog?) {
        mWaitDialog?.show()
        FirebaseDatabase.getInstance().reference
                .child("users")
                .orderByChild("role")
                .equalTo("doctor")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    // On a failed query the dialog is hidden and a generic error alert is shown.
                    override fun onCancelled(databaseError: DatabaseError) {
                        mWaitDialog?.hide()
                        AppAndroidUtils.showNeturalAlertDialog(context, context?.getString(R.string.error_something_went_wrong))
                    }

                    override fun onDataChange(dataSnapshotList: DataSnapshot) {
                        var isDoctorExist = false
                        for (dataSnapshot in dataSnapshotList.children) {
                            val id = dataSnapshot.child("id").value.toString()
                            val role = dataSnapshot.child("role").value.toString()
                            val api = dataSnapshot.child("api").value.toString()
                            val currentApi = if ("release" == "staging")
                                "stage" else "production"
                            // A null doctorId never matches, because id is always a non-null
                            // string, and the unavailable alert follows.
                            if (id == doctorId && role == "doctor" && api == currentApi) {
                                isDoctorExist = true
                                val user = getUserFromDataSnapShot(dataSnapshot)
                                FirebaseUserHelper.checkUserIsExitNotExitThenSave(user)

                                mWaitDialog?.hide()
                                // Any other comingType still hides the dialog and counts as found,
                                // but opens no screen.
                                if (comingType == "action_call") {
                                    openOutgoingCallActivity(context, user, link, appointmentType)
                                } else if (comingType == "action_chat") {
                                    // user.uid is the snapshot key, not the "id" field used for
                                    // matching.
                                    openChatActivity(context, user.uid)
                                }

                                break
                            }
                        }
                        // Reached when the loop finds no match, including when the query returns
                        // no children.
                        if (!isDoctorExist) {
                            mWaitDialog?.hide()
                            AppAndroidUtils.showNeturalAlertDialog(
                                    context,
                                    context?.getString(R.string.hint_we_are_sorry_doctor_is_currently_unavailable))
                        }
                    }
                })
    }

    /**
     * With a null snapshot every text field becomes "null" and uid becomes null; a missing child
     * also gives "null", never an empty string.
     */
    fun getUserFromDataSnapShot(dataSnapshot: DataSnapshot?): User {
        val user = User()
        user.id = dataSnapshot?.child("id")?.value.toString()
        user.uid = dataSnapshot?.key
        user.userName = dataSnapshot?.child("userName")?.value.toString()
        user.email = dataSnapshot?.child("email")?.value.toString()
        user.phone = dataSnapshot?.child("phone")?.value.toString()
        user.imagePath = dataSnapshot?.child("imagePath")?.value.toString()
        user.role = dataSnapshot?.child("role")?.value.toString()
        user.status = dataSnapshot?.child("status")?.value.toString()
        user.appVer = dataSnapshot?.child("appVer")?.value.toString()
        user.platform = dataSnapshot?.child("platform")?.value.toString()
        user.api = dataSnapshot?.child("api")?.value.toString()
        user.dateTime = dataSnapshot?.child("dateTime")?.value.toString()
        return user
    }

    fun openOutgoingCallActivity(context: Context?, chatUser: User, link: String?, type: Int?) {
        // Only type 1 means voice; null, 2 or any other value gives "video call".
        val callType = if (type != null && type == 1) "voice call" else "video call"
        // The call alert carries the call type and the meeting link joined by a fixed separator
        val callAlertMessage = MessageCreator.Builder(chatUser, Message.TYPE_CALL_ALERT)
                .text(callType + "_8684_unique_key_2134_initiate_consultation_call_5179_" + link)
                .buildCallAlert()
        // The call alert is sent through ServiceHelper before the call screen starts, using the
        // ids MessageCreator assigned to the message.
        ServiceHelper.startNetworkRequest(context, callAlertMessage.messageId,
                callAlertMessage.chatId)

        // The screen receives the meeting link, the call type text and the whole User under
        // "MODEL"; a null context means no screen opens.
        val intent = Intent(context, CallerOutgoingActivity::class.java)
        intent.putExtra("meeting_link", link)
        intent.putExtra("call_type", callType)
        intent.putExtra("MODEL", chatUser)
        context?.startActivity(intent)
    }

    /**
     * Opens the chat screen keyed by the doctor's Firebase key.
     */
    fun openChatActivity(context: AppCompatActivity?, uid: String?) {
        val intent = Intent(context, ChatActivity::class.java)
        intent.putExtra("uid", uid)
        context?.startActivity(intent)
    }


    /**
     * Same lookup as getUserFromFirebaseCallAndChat, but the doctor id comes from
     * activitiesDashboard.content.doctor, and a match leads to startOutGoingCallForIOSDoctor
     * instead of opening a screen directly.
     */
    fun getIOSUserFromFirebaseCall(context: Context?,
                                   activitiesDashboard: ActivitiesDashboard,
                                   appointmentId: Long,
                                   appointmentType: Int,
                                   mWaitDialog: AppWaitDialog?) {

        mWaitDialog?.show()
        FirebaseDatabase.getInstance().reference
                .child("users")
                .orderByChild("role")
                .equalTo("doctor")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                        mWaitDialog?.hide()
                        AppAndroidUtils.showNeturalAlertDialog(context, context?.getString(R.string.error_something_went_wrong))
                    }

                    override fun onDataChange(dataSnapshotList: DataSnapshot) {
                        var isDoctorExist = false
                        for (dataSnapshot in dataSnapshotList.children) {
                            val id = dataSnapshot.child("id").value.toString()
                            val role = dataSnapshot.child("role").value.toString()
                            val api = dataSnapshot.child("api").value.toString()
                            val currentApi = if ("release" == "staging")
                                "stage" else "production"
                            // If content or doctor is null, the right side is null and no record
                            // can match.
                            if (id == activitiesDashboard.content?.doctor?.id && role == "doctor" && api == currentApi) {
                                isDoctorExist = true
                                val user = getUserFromDataSnapShot(dataSnapshot)
                                FirebaseUserHelper.checkUserIsExitNotExitThenSave(user)

                                // The dialog is hidden here and shown again at once by
                                // startOutGoingCallForIOSDoctor, which keeps it up until the
                                // server replies.
                                mWaitDialog?.hide()
                                startOutGoingCallForIOSDoctor(
                                        context, user, activitiesDashboard, appointmentId,
                                        appointmentType, mWaitDialog)
                                break
                            }
                        }
                        if (!isDoctorExist) {
                            mWaitDialog?.hide()
                            AppAndroidUtils.showNeturalAlertDialog(context,
                                    context?.getString(R.string.hint_for_this_clinic_doctor_not_available))
                        }
                    }
                })
    }

    /**
     * Asks the server to initiate the consultation call for appointmentId and opens the call
     * screen only on a successful response.
     */
    fun startOutGoingCallForIOSDoctor(
            context: Context?,
            otherUser: User,
            activitiesDashboard: ActivitiesDashboard,
            appointmentId: Long,
            appointmentType: Int,
            mWaitDialog: AppWaitDialog?) {
        mWaitDialog?.show()

        // The request runs on the IO scheduler and results arrive on the main thread, which is
        // where the dialog and alerts must be handled.
        RetrofitApiClient.createService(ApiInterface::class.java)
                .getConsultationCallInitiate(appointmentId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            if (response.isSuccessful) {
                                mWaitDialog?.hide()
                                // The meeting link comes from the appointment's
                                // show_video_consultation_link, not from any argument; a null
                                // appointment passes a null link.
                                FirebaseUserHelper.openOutgoingCallActivity(context, otherUser,
                                        activitiesDashboard.appointment?.show_video_consultation_link,
                                        appointmentType)
                            } else {
                                mWaitDialog?.hide()
                                // An error body with a message shows that message; an empty or
                                // missing one shows the generic server error.
                                val error = ErrorUtils.parseError(response)
                                if (error.message.isNullOrEmpty()) {
                                    AppAndroidUtils.showNeturalAlertDialog(context,
                                            context?.getString(R.string.error_server_error_message))
                                } else {
                                    AppAndroidUtils.showNeturalAlertDialog(context, error.message)
                                }
                            }
                        },
                        { t ->
                            mWaitDialog?.hide()
                            // Network or parsing failures in the request also end in the generic
                            // server error alert, with the dialog hidden first.
                            AppAndroidUtils.showNeturalAlertDialog(context,
                                    context?.getString(R.string.error_server_error_message))
                        })
    }
}
