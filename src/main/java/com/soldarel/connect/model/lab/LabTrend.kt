package com.soldarel.connect.model.lab

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * A lab test with its unit, normal range and recorded values (valuesList); a value entry carries
 * value, date and who entered it. Also the item of an add-values request (test_id, child_id,
 * updated_by_id).
 */
class LabTrend(
    var id: String? = null,
    var test_id: String? = null,
    var name: String? = null,
    var test_name: String? = null,
    var unit: String? = null,
    var min_unit: String? = null,
    var max_unit: String? = null,
    var value: String? = null,
    var date: String? = null,
    var updated_by: String? = null,
    var child_id: Int? = null,
    var updated_by_id: Int? = null,
    var valuesList: ArrayList<LabTrend>? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<LabTrend>(LabTrend::class.java)
}
