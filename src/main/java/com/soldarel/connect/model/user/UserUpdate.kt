package com.soldarel.connect.model.user

/**
 * The editable fields of my profile.
 */
class UserUpdate(
    var name: String? = null,
    var email: String? = null,
    var gender: String? = null,
    var dob: String? = null,
    var profile_image: String? = null
)
