package com.soldarel.connect.model.dashboard

/**
 * Postal address of a clinic or a doctor's practice.
 */
class AddressAttributes(
    var address: String? = null,
    var address_line2: String? = null,
    var area: String? = null,
    var city: String? = null,
    var postal_code: String? = null
)
