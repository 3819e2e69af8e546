package com.soldarel.connect.model.handouts

/**
 * Answer to a like or favourite call: a message and the updated handout.
 */
class HandoutSetLikeFavouriteResponse(
    var message: String? = null,
    var handout: HandoutData? = null
)
