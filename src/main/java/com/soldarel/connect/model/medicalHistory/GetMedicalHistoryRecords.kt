package com.soldarel.connect.model.medicalHistory

/**
 * A patient's records and prescriptions (data) and certificates.
 */
class GetMedicalHistoryRecords(
    var data: ArrayList<HistoryData>? = null,
    var certificates: ArrayList<HistoryData>? = null
)
