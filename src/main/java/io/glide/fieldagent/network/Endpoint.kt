/*
 * Builds OkHttp requests for logging in, searching tasks, starting and ending a task, and locking
 * or unlocking a vehicle, without sending them. Bodies are JSON, made either by the Map extension
 * below or by the query's own conversion, and every request except authenticate carries the
 * caller's auth token in a header.
 */
package io.glide.fieldagent.network

import fr.pelderio.sop.vk.VirtualKeyManager

import io.glide.fieldagent.models.Task
import io.glide.fieldagent.models.TaskQuery
import io.glide.fieldagent.models.Vehicle

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object Endpoint {
    /**
     * Read once, when the object is first used, so the fieldagent.baseUrl system property must be
     * set before then to change the host for every request.
     */
    private val BASE_URL = System.getProperty("fieldagent.baseUrl", "https://gateway.fleet.example")

    fun authenticate(email: String, password: String): Request {
        // The email is sent under the key login.
        val jsonBody = mapOf("login" to email, "password" to password)
        val requestBody = jsonBody.toRequestBody()
        return Request.Builder()
            .url("$BASE_URL/api/v2/backusers/authenticate")
            .post(requestBody)
            .build()
    }

    fun getTasks(authToken: String, query: TaskQuery): Request {
        return Request.Builder()
            .url("$BASE_URL/api/v2/vehicle-tasks/search")
            .authToken(authToken)
            .post(query.toJsonRequestBody())
            .build()
    }

    fun startTask(authToken: String, task: Task): Request {
        // Read from the manager each time a start request is built, so the request carries the
        // token's value at that moment; if it is null, it goes out as JSON null.
        val spInfoToken = VirtualKeyManager.getInstance().spInfoToken
        return Request.Builder()
            .url("$BASE_URL/api/v2/vehicle-tasks/${task.id}/start")
            .authToken(authToken)
            .post(mapOf("spInfoToken" to spInfoToken).toRequestBody())
            .build()
    }

    fun endTask(authToken: String, task: Task): Request {
        return Request.Builder()
            .url("$BASE_URL/api/v2/vehicle-tasks/${task.id}/end")
            .authToken(authToken)
            .post(mapOf("dummy" to "dummy").toRequestBody())
            .build()
    }

    fun lock(authToken: String, vehicle: Vehicle): Request {
        return Request.Builder()
            .url("$BASE_URL/api/v2/vehicles/${vehicle.id}/lock")
            .authToken(authToken)
            .post(mapOf("dummy" to "dummy").toRequestBody())
            .build()
    }

    fun unlock(authToken: String, vehicle: Vehicle): Request {
        return Request.Builder()
            .url("$BASE_URL/api/v2/vehicles/${vehicle.id}/unlock")
            .authToken(authToken)
            .post(mapOf("dummy" to "dummy").toRequestBody())
            .build()
    }

}

/**
 * Shared with RequestBodyConvertible, so every JSON body gets the same content type.
 */
internal val CONTENT_TYPE_JSON = "application/json; charset=utf-8".toMediaType()

/**
 * Turns a flat map into a JSON object body, for example mapOf("a" to null) becomes {"a":null}.
 */
internal fun Map<String, Any?>.toRequestBody(): RequestBody {
    val json = JSONObject().apply {
        this@toRequestBody.forEach {
            // Null is swapped for JSONObject.NULL because put with a null value removes the key
            // instead of writing null.
            put(it.key, it.value ?: JSONObject.NULL)
        }
    }.toString()
    return json.toRequestBody(CONTENT_TYPE_JSON)
}

/**
 * Returns the same builder so it fits inside a builder chain; header replaces any earlier value
 * under that name.
 */
internal fun Request.Builder.authToken(authToken: String): Request.Builder {
    header(X_AUTH_TOKEN, authToken)
    return this
}
