package com.soldarel.connect.model.dashboard

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * A doctor assigned to a patient (also built on the device from clinic and search results).
 */
class ChildDoctor(
    var id: String? = null,
    var doctor_id: String? = null,
    var doctor_name: String? = null,
    var doctor_profile_img: String? = null,
    var specialization: String? = null,
    var doctor_gender: String? = null,
    var education_ary: ArrayList<String>? = null,
    var address_attributes: AddressAttributes? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<ChildDoctor>(ChildDoctor::class.java)
}
