package com.soldarel.connect.model.dashboard

/**
 * Answer to adding a patient: a message and the created patient.
 */
class AddPatientResponse(
    var message: String? = null,
    var child: Children? = null
)
