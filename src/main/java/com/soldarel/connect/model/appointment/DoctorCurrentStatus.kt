package com.soldarel.connect.model.appointment

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * The doctor's status at a clinic for the day, per session: availability, message, next free time
 * and appointment counts.
 */
class DoctorCurrentStatus(
    var is_available_in_morning: Boolean? = null,
    var is_available_in_evening: Boolean? = null,
    var morning_availibility_msg: String? = null,
    var evening_availibility_msg: String? = null,
    var morning_eta: String? = null,
    var evening_eta: String? = null,
    var morning_total_appointment: Int? = null,
    var morning_completed_appointment: Int? = null,
    var evening_total_appointment: Int? = null,
    var evening_completed_appointment: Int? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<DoctorCurrentStatus>(DoctorCurrentStatus::class.java)
}
