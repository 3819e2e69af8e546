package com.soldarel.connect.activity

import android.os.Bundle
import android.text.TextUtils

import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.chat.model.User
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager

import kotlinx.android.synthetic.main.activity_caller_outgoing.*

import org.jitsi.meet.sdk.JitsiMeetActivity
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import org.jitsi.meet.sdk.JitsiMeetUserInfo

import java.net.URL

/**
 * The outgoing consultation call (extras "meeting_link", "call_type" "voice call" / "video call", "MODEL" the
 * doctor as a chat user): shows whom it calls and joins the appointment's conference as the signed-in user, with
 * the camera off for a voice call. Coming back from the conference ends the call screen.
 */
class CallerOutgoingActivity : BaseActivity() {

    private var joined = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_caller_outgoing)
        val doctor = intent.getSerializableExtra("MODEL") as? User
        val callType = intent.getStringExtra("call_type") ?: "video call"
        val link = intent.getStringExtra("meeting_link")

        textViewCallerName.text = AppAndroidUtils.getDoctorNameWithDr(doctor?.userName)
        textViewCallType.text = callType
        loadCircularImage(doctor?.imagePath, imageViewCallerPic)
        buttonEndCall.setOnClickListener { finish() }

        if (TextUtils.isEmpty(link) || link == "null") {
            AppAndroidUtils.showLongToastMessage(getString(R.string.hint_we_are_sorry_doctor_is_currently_unavailable))
            finish()
            return
        }
        val userData = SharedPreferenceManager.getUserInfo(this)
        val userInfo = JitsiMeetUserInfo()
        userInfo.displayName = userData.name
        userInfo.email = userData.email
        if (!userData.profile_image.isNullOrEmpty()) userInfo.avatar = URL(userData.profile_image)
        val options = JitsiMeetConferenceOptions.Builder()
            .setRoom(link)
            .setUserInfo(userInfo)
            .setVideoMuted(callType == "voice call")
            .build()
        JitsiMeetActivity.launch(this, options)
        joined = true
    }

    override fun onRestart() {
        super.onRestart()
        if (joined) finish()
    }
}
