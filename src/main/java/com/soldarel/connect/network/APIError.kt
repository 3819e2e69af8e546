package com.soldarel.connect.network

/**
 * An error answer of the backend: its message ("" when it gave none).
 */
class APIError(val message: String)
