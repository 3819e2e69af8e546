package com.soldarel.connect.model.lab

/**
 * The lab tests that suit a patient, each with the patient's values.
 */
class LabTrendListResponse(var lab_trends: ArrayList<LabTrend>? = null)
