package com.soldarel.connect.model.medicalHistory

/**
 * Body of the add-records call.
 */
class AddRecordRequest(var records: List<Record>? = null)
