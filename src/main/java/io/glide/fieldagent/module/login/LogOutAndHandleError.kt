/*
 * Merges two callbacks into one action that logs out first and then handles the error.
 */
package io.glide.fieldagent.module.login

private class LogOutAndHandleError(private val onLogOut: () -> Unit, private val onHandleError: () -> Unit) : () -> Unit {
    override fun invoke() {
        onLogOut()
        onHandleError()
    }
}
