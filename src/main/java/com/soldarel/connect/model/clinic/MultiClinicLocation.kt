package com.soldarel.connect.model.clinic

/**
 * A location of a multi-clinic brand, with the clinic app id it selects.
 */
class MultiClinicLocation(
    var appId: String? = null,
    var name: String? = null,
    var location: String? = null
)
