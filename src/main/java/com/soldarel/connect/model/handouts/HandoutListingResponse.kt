package com.soldarel.connect.model.handouts

/**
 * A patient's handouts and the ones marked favourite.
 */
class HandoutListingResponse(
    var child_handouts: List<HandoutData>? = null,
    var favourites: List<HandoutData>? = null
)
