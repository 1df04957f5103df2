package io.glide.fieldagent.module.main

import androidx.compose.runtime.MutableState

/**
 * Only raises the flag; nothing in this action ever resets it to false.
 */
class ShowStartTaskAlertAction(
    private val showStartTaskAlert: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Sets the state backing the delegated showStartTaskAlert property
        showStartTaskAlert.value = true
    }
}
