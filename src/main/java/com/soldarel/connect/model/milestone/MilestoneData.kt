package com.soldarel.connect.model.milestone

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * A developmental milestone of a patient: whether and when achieved, with an optional photo.
 * child_id is set once the patient has an entry for it.
 */
class MilestoneData(
    var id: String? = null,
    var name: String? = null,
    var age: String? = null,
    var achieved: Boolean? = false,
    var date_achieved: String? = null,
    var file: String? = null,
    var child_id: String? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<MilestoneData>(MilestoneData::class.java)
}
