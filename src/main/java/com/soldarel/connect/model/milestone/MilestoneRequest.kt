package com.soldarel.connect.model.milestone

/**
 * A milestone entry to add or update (date in UTC, file an image URL or "").
 */
class MilestoneRequest(
    var milestone_id: String? = null,
    var name: String? = null,
    var age: String? = null,
    var date: String? = null,
    var achieved: Boolean? = null,
    var file: String? = null
)
