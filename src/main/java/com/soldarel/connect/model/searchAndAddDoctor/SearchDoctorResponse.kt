package com.soldarel.connect.model.searchAndAddDoctor

import com.soldarel.connect.model.doctor.DoctorResource

/**
 * A doctor found by the doctor search.
 */
class SearchDoctorResponse(
    var id: String? = null,
    var name: String? = null,
    var gender: String? = null,
    var profile_image: String? = null,
    var resource: DoctorResource? = null
)
