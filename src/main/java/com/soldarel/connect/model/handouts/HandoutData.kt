package com.soldarel.connect.model.handouts

/**
 * A health handout (article, video or PDF) and the patient's like and favourite marks.
 */
class HandoutData(
    var id: String? = null,
    var name: String? = null,
    var short_description: String? = null,
    var category_name: String? = null,
    var banner: String? = null,
    var file: String? = null,
    var handout_type: String? = null,
    var shareable_link: String? = null,
    var mark_as_liked: Boolean? = null,
    var mark_as_favourite: Boolean? = null
)
