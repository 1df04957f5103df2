/*
 * Describes an error payload; the JSON key "status" fills statusCode, and only errorCode may be
 * null.
 */
package io.glide.fieldagent.models

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
    @SerializedName("status")
    val statusCode: Int,
    val errorCode: String?,
    val message: String,
    val developerMessage: String,
)
