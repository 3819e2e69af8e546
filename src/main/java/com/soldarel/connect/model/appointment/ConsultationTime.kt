package com.soldarel.connect.model.appointment

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * A clinic's morning and evening sessions: whether each is held and its start and end times.
 */
class ConsultationTime(
    var is_active_morning: Boolean? = null,
    var is_active_evening: Boolean? = null,
    var morning_start_time: String? = null,
    var morning_end_time: String? = null,
    var evening_start_time: String? = null,
    var evening_end_time: String? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<ConsultationTime>(ConsultationTime::class.java)
}
