package com.soldarel.connect.model.doctor

/**
 * A doctor's professional record: id, specialization and degrees.
 */
class DoctorResource(
    var id: String? = null,
    var specialization: String? = null,
    var education_ary: ArrayList<String>? = null,
    var qualifications: ArrayList<String>? = null
)
