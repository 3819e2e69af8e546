package com.soldarel.connect.model.user

/**
 * Sign-in credentials: mobile number, OTP, device id and push token.
 */
class Session(
    var mobile: String? = null,
    var otp: String? = null,
    var device_id: String? = null,
    var notification_token: String? = null
)
