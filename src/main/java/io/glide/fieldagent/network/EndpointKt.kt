@file:JvmName("EndpointKt")

package io.glide.fieldagent.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal val CONTENT_TYPE_JSON = "application/json; charset=utf-8".toMediaType()

internal fun Map<String, Any?>.toRequestBody(): RequestBody {
    val json = JSONObject().apply {
        this@toRequestBody.forEach {
            // put() drops a key on null; JSONObject.NULL keeps it as JSON null.
            put(it.key, it.value ?: JSONObject.NULL)
        }
    }.toString()
    return json.toRequestBody(CONTENT_TYPE_JSON)
}

internal fun Request.Builder.authToken(authToken: String): Request.Builder {
    // header() replaces any existing value rather than appending.
    header("X-AUTH-TOKEN", authToken)
    return this
}
