package com.soldarel.connect.model.handouts

/**
 * A list of handouts (trending, pre-login, search results).
 */
class HandoutsResponse(var result: ArrayList<HandoutData>? = null)
