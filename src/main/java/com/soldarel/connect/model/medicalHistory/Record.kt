package com.soldarel.connect.model.medicalHistory

/**
 * An uploaded file to add to a patient's records (test_date in UTC, file_type "Image", "Video" or
 * "PDF").
 */
class Record(
    var file: String? = null,
    var name: String? = null,
    var record_type: String? = null,
    var file_type: String? = null,
    var test_date: String? = null,
    var unique_id: String? = null
)
