package com.soldarel.connect.model.dashboard

/**
 * Postal address of a clinic, a doctor's practice or the account (which also keeps its country and state with their
 * codes).
 */
class AddressAttributes(
    var address: String? = null,
    var address_line2: String? = null,
    var area: String? = null,
    var city: String? = null,
    var postal_code: String? = null,
    var country: String? = null,
    var country_code: String? = null,
    var state: String? = null,
    var state_code: String? = null
)
