package com.soldarel.connect.model.clinic

import com.soldarel.connect.model.doctor.DoctorResource

/**
 * A doctor offering a clinic service, with the fee.
 */
class ServicesDoctors(
    var doctor_id: String? = null,
    var fee: String? = null,
    var doctor_details: DoctorInfo? = null
) {
    /** The doctor's name, photo, gender and professional record. */
    class DoctorInfo(
        var name: String? = null,
        var profile_image: String? = null,
        var gender: String? = null,
        var resource: DoctorResource? = null
    )
}
