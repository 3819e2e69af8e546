package com.soldarel.connect.model.lab

/**
 * Body of the call that adds lab values of one test date for a patient.
 */
class AddLabTrendValueRequest(
    var parent_id: Int? = null,
    var child_id: Int? = null,
    var child_lab_trends: ArrayList<LabTrend>? = null
)
