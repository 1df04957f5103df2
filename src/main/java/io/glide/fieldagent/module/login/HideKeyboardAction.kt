/*
 * Asks for the keyboard to be hidden by setting a shared Compose state flag to true; this class
 * never resets the flag.
 */
package io.glide.fieldagent.module.login

import androidx.compose.runtime.MutableState

private class HideKeyboardAction(private val shouldHideKeyboard: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        shouldHideKeyboard.value = true
    }
}
