package com.soldarel.connect.model.appointment

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * A purpose of visit offered when booking; equal by id, name and selection.
 */
data class PurposeOfVisit(
    var id: Int = 0,
    var name: String? = null,
    var is_selected: Boolean? = false
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<PurposeOfVisit>(PurposeOfVisit::class.java)
}
