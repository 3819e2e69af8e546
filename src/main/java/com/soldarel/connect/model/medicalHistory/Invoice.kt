package com.soldarel.connect.model.medicalHistory

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * An invoice of a patient: its date (UTC) and file.
 */
class Invoice(
    var id: String? = null,
    var invoice_date: String? = null,
    var file: String? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<Invoice>(Invoice::class.java)
}
