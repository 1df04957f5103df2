/*
 * Defines a closed set of exception types, each building its message from its own data.
 */
package io.glide.fieldagent.models

sealed class FAError(override val message: String) : Exception() {
    class InvalidServerResponse : FAError("Invalid server response")
    data class Unknown(val statusCode: Int) : FAError("Unknown error with status code $statusCode")
    /**
     * Falls back to "unknown" when the wrapped exception has no message.
     */
    data class Other(val exception: Exception) : FAError(exception.message ?: "unknown")
    data class MissingHeader(val header: String) : FAError("Missing header $header")
    /**
     * Combines the server text and the status, for example "Not found (404)".
     */
    data class Business(val errorResponse: ErrorResponse) : FAError(
        "${errorResponse.message} (${errorResponse.statusCode})"
    )
}
