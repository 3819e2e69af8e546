package com.soldarel.connect.model.other

/**
 * The latest app version published by the server.
 */
class ForceUpdateResponse(var version: String? = null)
