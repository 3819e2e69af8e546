package com.soldarel.connect.model.dashboard

/**
 * Body of the add patient and update patient calls.
 */
class AddPatientRequest(var child: Child? = null)
