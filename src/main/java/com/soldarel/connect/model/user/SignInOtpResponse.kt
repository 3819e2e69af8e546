package com.soldarel.connect.model.user

/**
 * Answer to a successful sign-in: the user with its API credentials.
 */
class SignInOtpResponse(
    var message: String? = null,
    var data: Data? = null
)
