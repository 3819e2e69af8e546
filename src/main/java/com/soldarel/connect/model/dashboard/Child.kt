package com.soldarel.connect.model.dashboard

/**
 * The patient block of an add or update patient request (dob in UTC).
 */
class Child(
    var dob: String? = null,
    var gender: String? = null,
    var name: String? = null,
    var profile_image: String? = null,
    var relation: String? = null,
    var phone_number: String? = null
)
