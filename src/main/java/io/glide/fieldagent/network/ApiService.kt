package io.glide.fieldagent.network

import com.google.gson.Gson
import com.google.gson.JsonParseException
import io.glide.fieldagent.models.BackUser
import io.glide.fieldagent.models.EmptyObject
import io.glide.fieldagent.models.ErrorResponse
import io.glide.fieldagent.models.FAError
import io.glide.fieldagent.models.StartedTask
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.models.TaskQuery
import io.glide.fieldagent.models.TaskResults
import io.glide.fieldagent.models.Vehicle
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Header name for the session token, read from replies and sent on requests.
 */
internal const val X_AUTH_TOKEN = "X-AUTH-TOKEN"

/**
 * Service that provides methods to call the internal API.
 *
 * All functions are suspending; requests are enqueued on the HTTP client and the
 * caller is resumed once a response or a failure arrives.
 */
object ApiService {

    private val client by lazy { OkHttpClient() }
    internal val gson by lazy { Gson() }

    /**
     * The reply's body parsed as [type], or null when it is missing, cut off or no JSON: a missing
     * body is read as an empty string, for which Gson returns null.
     */
    private fun <T> parseBody(response: Response, type: Class<T>): T? = try {
        gson.fromJson(response.body?.string() ?: "", type)
    } catch (e: IOException) {
        null
    } catch (e: JsonParseException) {
        null
    }

    /**
     * Internal function to perform an HTTP request.
     *
     * @param request The request to perform.
     */
    private suspend inline fun <reified T> perform(request: Request): T {
        // Every branch below must resume the continuation exactly once, because a second resume
        // throws IllegalStateException.
        return suspendCoroutine { continuation ->
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(FAError.Other(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    // Only 2xx bodies are parsed as T. 4xx bodies are parsed as ErrorResponse, and
                    // any other code, such as 5xx, surfaces only as FAError.Unknown with that
                    // code.
                    when (response.code) {
                        in 200..299 -> {
                            // An empty, cut-off or non-JSON 2xx reply ends in InvalidServerResponse.
                            // T must be reified for T::class.java, and only the raw class reaches
                            // Gson, so any type arguments of T are lost.
                            val parsedResp = parseBody(response, T::class.java)
                            if (parsedResp != null) {
                                continuation.resume(parsedResp)
                            } else {
                                continuation.resumeWithException(FAError.InvalidServerResponse())
                            }
                        }
                        in 400..499 -> {
                            val parsedResp = parseBody(response, ErrorResponse::class.java)
                            if (parsedResp != null) {
                                continuation.resumeWithException(FAError.Business(parsedResp))
                            } else {
                                // A 4xx reply whose body is empty, cut off or no JSON is
                                // reported by status code alone.
                                continuation.resumeWithException(FAError.Unknown(response.code))
                            }
                        }
                        else -> {
                            response.close()
                            continuation.resumeWithException(FAError.Unknown(response.code))
                        }
                    }
                }
            })
        }
    }

    /**
     * Internal function to get the auth token out of an HTTP response.
     *
     * @param request The request to perform.
     */
    private suspend inline fun <reified T> getAuthToken(request: Request): Pair<T, String> {
        // This follows the same status rules as perform, but a 2xx reply also has to carry the
        // X-AUTH-TOKEN header.
        return suspendCoroutine { continuation ->
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(FAError.Other(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    when (response.code) {
                        in 200..299 -> {
                            val parsedResp = parseBody(response, T::class.java)
                            if (parsedResp != null) {
                                // The body is checked before the header, so a 2xx reply with an
                                // empty body reports InvalidServerResponse even when the token is
                                // also absent.
                                response.header(X_AUTH_TOKEN)?.let {
                                    continuation.resume(Pair(parsedResp, it))
                                } ?: run { continuation.resumeWithException(FAError.MissingHeader(X_AUTH_TOKEN)) }
                            } else {
                                continuation.resumeWithException(FAError.InvalidServerResponse())
                            }
                        }
                        in 400..499 -> {
                            val parsedResp = parseBody(response, ErrorResponse::class.java)
                            if (parsedResp != null) {
                                continuation.resumeWithException(FAError.Business(parsedResp))
                            } else {
                                continuation.resumeWithException(FAError.Unknown(response.code))
                            }
                        }
                        else -> {
                            response.close()
                            continuation.resumeWithException(FAError.Unknown(response.code))
                        }
                    }
                }
            })
        }
    }

    /**
     * Log in.
     *
     * @param email The user's email.
     * @param password The user's password.
     * @return A `Pair` containing the user object and the auth token.
     */
    suspend fun logIn(email: String, password: String): Pair<BackUser, String> = getAuthToken(Endpoint.authenticate(email, password))

    /**
     * Get the list of tasks.
     *
     * @param authToken The auth token.
     * @param query The query data, describing which kind of tasks we want to get.
     */
    suspend fun getTasks(authToken: String, query: TaskQuery): TaskResults = perform(Endpoint.getTasks(authToken, query))

    /**
     * Start a task.
     *
     * @param authToken The auth token.
     * @param task The task to start.
     * @return Started task.
     */
    suspend fun startTask(authToken: String, task: Task) = perform<StartedTask>(Endpoint.startTask(authToken, task))

    /**
     * End a task.
     *
     * @param authToken The auth token.
     * @param task The task to end.
     * @return Updated task.
     */
    suspend fun endTask(authToken: String, task: Task): Task = perform(Endpoint.endTask(authToken, task))

    /**
     * Lock a car.
     *
     * @param authToken The auth token.
     * @param vehicle The vehicle to lock.
     * @return Empty object.
     */
    suspend fun lock(authToken: String, vehicle: Vehicle): EmptyObject = perform(Endpoint.lock(authToken, vehicle))

    /**
     * Unlock a car.
     *
     * @param authToken The auth token.
     * @param vehicle The vehicle to unlock.
     * @return Empty object.
     */
    suspend fun unlock(authToken: String, vehicle: Vehicle): EmptyObject = perform(Endpoint.unlock(authToken, vehicle))
}
