package com.soldarel.connect.model.graph

/**
 * One tab of the measurement review: the measurement name and the records that have it.
 */
class ShowAnthropometry(
    var type: String? = null,
    var list: ArrayList<Anthropometry>? = null
)
