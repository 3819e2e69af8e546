package com.soldarel.connect.model.dashboard

import com.soldarel.connect.model.doctor.DoctorResource

/**
 * A doctor of the clinic (dashboard doctors, department doctors).
 */
class ClinicDoctor(
    var resource_id: String? = null,
    var name: String? = null,
    var gender: String? = null,
    var profile_image: String? = null,
    var resource: DoctorResource? = null,
    var address_attributes: AddressAttributes? = null
)
