package com.soldarel.connect.model.user

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * The new account of a create-account request (dob in UTC, country_code e.g. 91).
 */
class User(
    var name: String? = null,
    var mobile: String? = null,
    var language: String? = null,
    var profile_image: String? = null,
    var email: String? = null,
    var gender: String? = null,
    var dob: String? = null,
    var country_code: Int? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<User>(User::class.java)
}
