package com.soldarel.connect.model.handouts

/**
 * Body of the call that likes or unlikes a handout for a patient.
 */
class HandoutSetLikeRequest(
    var child_id: String? = null,
    var mark_as_liked: Boolean = false
)
