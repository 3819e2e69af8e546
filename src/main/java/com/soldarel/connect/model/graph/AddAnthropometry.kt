package com.soldarel.connect.model.graph

/**
 * A new or edited measurement record of a patient (capture_date in UTC).
 */
class AddAnthropometry(
    var child_id: String? = null,
    var weight: String? = null,
    var height: String? = null,
    var temperature: String? = null,
    var heart_rate: String? = null,
    var respiratory_rate: String? = null,
    var blood_pressure: String? = null,
    var oxygen_saturation: String? = null,
    var capture_date: String? = null
) {
    /** Weight and height only, recorded on the given date. */
    constructor(child_id: String?, weight: String?, height: String?, capture_date: String?) :
            this(child_id, weight, height, null, null, null, null, null, capture_date)
}
