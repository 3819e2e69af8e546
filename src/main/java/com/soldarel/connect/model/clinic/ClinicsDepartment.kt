package com.soldarel.connect.model.clinic

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable
import com.soldarel.connect.model.dashboard.ClinicDoctor

/**
 * A department of the clinic with its doctors and services; the banner falls back to the
 * department's catalogue banner.
 */
class ClinicsDepartment(
    var id: String? = null,
    var department_name: String? = null,
    var description: String? = null,
    var banner_image: String? = null,
    var department: Department? = null,
    var doctors: ArrayList<ClinicDoctor>? = null,
    var clinic_services: ArrayList<ClinicsServices>? = null
) : JsonParcelable() {

    /** The catalogue department. */
    class Department(var banner_image: String? = null)

    companion object CREATOR : JsonCreator<ClinicsDepartment>(ClinicsDepartment::class.java)
}
