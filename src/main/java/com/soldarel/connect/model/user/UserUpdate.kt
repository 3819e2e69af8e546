package com.soldarel.connect.model.user

import com.soldarel.connect.model.dashboard.AddressAttributes

/**
 * The editable fields of my profile, and my postal address.
 */
class UserUpdate(
    var name: String? = null,
    var email: String? = null,
    var gender: String? = null,
    var dob: String? = null,
    var profile_image: String? = null,
    var address_attributes: AddressAttributes? = null
)
