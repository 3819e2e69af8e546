package com.soldarel.connect.model.dashboardNotifications

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * The booked slot of an appointment card (UTC times, session, clinic).
 */
class AppointmentTimeslot(
    var start_time: String? = null,
    var end_time: String? = null,
    var schedule: String? = null,
    var clinic_id: String? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<AppointmentTimeslot>(AppointmentTimeslot::class.java)
}
