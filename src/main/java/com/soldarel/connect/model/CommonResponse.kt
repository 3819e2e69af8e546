package com.soldarel.connect.model

/**
 * Response of the calls that answer with a message (and, for some, a data block).
 */
class CommonResponse<T>(
    var message: String? = null,
    var data: T? = null
)
