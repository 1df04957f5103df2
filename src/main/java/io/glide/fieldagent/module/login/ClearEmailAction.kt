/*
 * Wraps a clear callback as a function object that forwards each call to it.
 */
package io.glide.fieldagent.module.login

private class ClearEmailAction(private val onClear: () -> Unit) : () -> Unit {
    override fun invoke() {
        onClear()
    }
}
