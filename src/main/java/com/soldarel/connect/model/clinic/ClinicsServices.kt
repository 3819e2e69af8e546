package com.soldarel.connect.model.clinic

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * A service of the clinic with its doctors and fees; booking_type tells how it is booked.
 */
class ClinicsServices(
    var id: Int? = null,
    var service_name: String? = null,
    var description: String? = null,
    var banner_image: String? = null,
    var booking_type: String? = null,
    var service: Service? = null,
    var doctors: ArrayList<ServicesDoctors>? = null
) : JsonParcelable() {

    /** The catalogue service (banner and icon). */
    class Service(
        var banner_image: String? = null,
        var icon: String? = null
    )

    companion object CREATOR : JsonCreator<ClinicsServices>(ClinicsServices::class.java)
}
