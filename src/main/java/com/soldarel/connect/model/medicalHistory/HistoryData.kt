package com.soldarel.connect.model.medicalHistory

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * A medical-history file: a record, prescription or certificate (record_type), its file and type.
 */
class HistoryData(
    var id: String? = null,
    var record_type: String? = null,
    var file: String? = null,
    var file_type: String? = null,
    var test_date: String? = null,
    var uploaded_by_user: Boolean? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<HistoryData>(HistoryData::class.java)
}
