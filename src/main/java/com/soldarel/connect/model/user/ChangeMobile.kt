package com.soldarel.connect.model.user

/**
 * Body of the call that sends an OTP to move an account (or a patient) to a new mobile number.
 */
class ChangeMobile(
    var child_id: Int? = null,
    var old_mobile_no: String = "",
    var new_mobile_no: Long = 0,
    var doctor_id: String? = null
)
