package com.soldarel.connect.model.dashboard

/**
 * A parent linked to a patient, with the patient's relation to that parent ("Self", "Son", ...).
 */
class ChildParent(
    var relation: String = "",
    var name: String? = null,
    var email: String? = null,
    var mobile: String? = null,
    var profile_image: String? = null
)
