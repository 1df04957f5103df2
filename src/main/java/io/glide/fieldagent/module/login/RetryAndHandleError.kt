/*
 * Merges two callbacks into one action that retries first and then handles the error.
 */
package io.glide.fieldagent.module.login

private class RetryAndHandleError(private val onRetry: () -> Unit, private val onHandleError: () -> Unit) : () -> Unit {
    override fun invoke() {
        onRetry()
        onHandleError()
    }
}
