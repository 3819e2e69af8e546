package com.soldarel.connect.model.doctor

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * A clinic picture; position is its index in the shown list, set on the device.
 */
class DoctorPictures(
    var image: String? = null,
    var position: Int = 0
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<DoctorPictures>(DoctorPictures::class.java)
}
