package com.soldarel.connect.model.handouts

/**
 * Body of the call that marks or unmarks a handout as a patient's favourite.
 */
class HandoutSetFavouriteRequest(
    var child_id: String? = null,
    var mark_as_favourite: Boolean = false
)
