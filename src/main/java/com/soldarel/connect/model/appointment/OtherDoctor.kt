/*
 * Travels in intents as its JSON form through JsonParcelable; every field is nullable with a null
 * default.
 */
package com.soldarel.connect.model.appointment

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable
import com.soldarel.connect.model.doctor.DoctorResource

/**
 * Another doctor consulting at a clinic.
 */
class OtherDoctor(
    var name: String? = null,
    var gender: String? = null,
    var profile_image: String? = null,
    var is_active: Boolean? = null,
    var is_available_for_day: Boolean? = null,
    var resource: DoctorResource? = null
) : JsonParcelable() {
    /**
     * This creator rebuilds an OtherDoctor from the JSON that writeToParcel wrote.
     */
    companion object CREATOR : JsonCreator<OtherDoctor>(OtherDoctor::class.java)
}
