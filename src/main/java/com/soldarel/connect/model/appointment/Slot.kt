package com.soldarel.connect.model.appointment

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * A bookable time slot (UTC start and end) of a session ("Morning" / "Evening").
 */
class Slot(
    var available: Boolean? = null,
    var end_time: String? = null,
    var schedule: String? = null,
    var start_time: String? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<Slot>(Slot::class.java)
}
