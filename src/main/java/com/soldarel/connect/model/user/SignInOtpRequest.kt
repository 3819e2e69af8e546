package com.soldarel.connect.model.user

/**
 * Body of the verify-OTP (sign-in) call.
 */
class SignInOtpRequest(var session: Session? = null)
