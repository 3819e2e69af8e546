/*
 * Filters SMS Retriever broadcasts down to a successful retrieval, takes the first standalone
 * four-digit number from the message and passes it to the listener last set. A missing extra, a
 * failed status or a message without such a number ends the call silently.
 */
package com.soldarel.connect.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives the OTP SMS delivered by the SMS Retriever API and passes its 4-digit code to the
 * listener set with [initOTPListener].
 */
class MySMSBroadcastReceiver : BroadcastReceiver() {

    private var otpListener: OTPReceiveListener? = null

    fun initOTPListener(listener: OTPReceiveListener) {
        otpListener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) return
        val extras = intent.extras ?: return
        val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
        if (status.statusCode != CommonStatusCodes.SUCCESS) return
        val message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
        // Word boundaries stop a match inside longer numbers: "code 4821" gives "4821", "12345"
        // gives nothing.
        val otp = Regex("\\b\\d{4}\\b").find(message)?.value ?: return
        otpListener?.onOTPReceived(otp)
    }

    interface OTPReceiveListener {
        fun onOTPReceived(otp: String)
    }
}
