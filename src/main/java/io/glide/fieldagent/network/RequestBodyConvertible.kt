/*
 * Serialises the implementing object with Gson into a UTF-8 JSON request body.
 */
package io.glide.fieldagent.network

import com.google.gson.Gson

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

interface RequestBodyConvertible {
    fun toJsonRequestBody(): RequestBody {
        val json = Gson().toJson(this)
        return json.toRequestBody(CONTENT_TYPE_JSON)
    }
}
