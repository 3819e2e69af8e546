package com.soldarel.connect.network

import com.google.gson.JsonParser
import retrofit2.Response

/**
 * Reads the backend's error answers, JSON like {"status": 401, "message": "..."}.
 */
object ErrorUtils {

    fun parseError(response: Response<*>): APIError {
        val message = try {
            val json = JsonParser().parse(response.errorBody()?.string() ?: "")
            val field = if (json.isJsonObject) json.asJsonObject.get("message") else null
            if (field != null && field.isJsonPrimitive) field.asString else ""
        } catch (e: Exception) {
            // Not JSON (e.g. a proxy's page): the HTTP reason is all there is to show.
            response.message()
        }
        return APIError(message)
    }
}
