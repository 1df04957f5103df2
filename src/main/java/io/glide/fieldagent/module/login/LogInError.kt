/*
 * Separates failures of automatic and manual login, each carrying a message.
 */
package io.glide.fieldagent.module.login

sealed class LogInError(open val message: String) {
    data class Automatic(override val message: String): LogInError(message)
    data class Manual(override val message: String): LogInError(message)
}
