package com.soldarel.connect.model.clinic

/**
 * A package of a clinic service.
 */
class ServicesPackages(var doctor_name: String? = null)
