@file:JvmName("ApiServiceKt")

package io.glide.fieldagent.network

/**
 * Header name for the session token, private to this file.
 */
private const val X_AUTH_TOKEN = "X-AUTH-TOKEN"
