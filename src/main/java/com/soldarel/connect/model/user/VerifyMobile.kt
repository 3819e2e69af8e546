package com.soldarel.connect.model.user

/**
 * Body of the call that checks the OTP and moves the account to the new mobile number.
 */
class VerifyMobile(
    var otp: Int = 0,
    var new_mobile_no: Long = 0
)
