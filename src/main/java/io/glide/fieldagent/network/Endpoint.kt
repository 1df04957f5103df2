package io.glide.fieldagent.network

import fr.pelderio.sop.vk.VirtualKeyManager

import io.glide.fieldagent.models.Task
import io.glide.fieldagent.models.TaskQuery
import io.glide.fieldagent.models.Vehicle

import okhttp3.Request

/**
 * Builds OkHttp requests without executing them.
 */
object Endpoint {
    private val BASE_URL = System.getProperty("fieldagent.baseUrl", "https://gateway.fleet.example")

    /**
     * No X-AUTH-TOKEN header here; credentials travel in the JSON body.
     */
    fun authenticate(email: String, password: String): Request {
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
        // Read from the singleton each time a start request is built; a null token is sent as JSON
        // null.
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
