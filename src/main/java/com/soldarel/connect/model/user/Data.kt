package com.soldarel.connect.model.user

/**
 * The signed-in user (parent) as returned at sign-in and kept in the preferences, with the API
 * credentials.
 */
class Data(
    var id: String = "",
    var resource_id: String? = null,
    var name: String? = null,
    var email: String? = null,
    var mobile: String? = null,
    var gender: String? = null,
    var dob: String? = null,
    var profile_image: String? = null,
    var api_key: String? = null,
    var auth_token: String? = null
)
