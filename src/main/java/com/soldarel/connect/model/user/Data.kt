package com.soldarel.connect.model.user

import com.soldarel.connect.model.dashboard.AddressAttributes

/**
 * The signed-in user (parent) as returned at sign-in and by the profile update and kept in the
 * preferences, with the API credentials and the postal address.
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
    var auth_token: String? = null,
    var address_attributes: AddressAttributes? = null
)
