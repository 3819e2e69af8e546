package com.soldarel.connect.model.user

/**
 * Answer to asking for a sign-in OTP (login and create account): a message and the OTP sent.
 */
class LoginResponse(
    var message: String? = null,
    var otp: String? = null
)
