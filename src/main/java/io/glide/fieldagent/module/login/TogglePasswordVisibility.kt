/*
 * Flips the shared password-hidden flag on each call, so repeated calls alternate between hidden
 * and shown.
 */
package io.glide.fieldagent.module.login

import androidx.compose.runtime.MutableState

private class TogglePasswordVisibility(private val passwordHidden: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        passwordHidden.value = !passwordHidden.value
    }
}
