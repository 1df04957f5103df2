/*
 * Supplies the credentials form as content for an animated-visibility block. It wraps the caller's
 * login callback, so that a submit from the form first cleans up screen state and then passes the
 * email and password on to the real handler.
 */
package io.glide.fieldagent.module.login

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class CredentialsContent(
    private val lastUsedEmail: String,
    private val scaffoldState: ScaffoldState,
    private val shouldHideKeyboard: MutableState<Boolean>,
    private val onLogIn: (String, String) -> Unit
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Dismiss any visible snackbar and hide the keyboard before logging in
        val onLogInAction = remember(scaffoldState, shouldHideKeyboard, onLogIn) {
            { email: String, password: String ->
                scaffoldState.snackbarHostState.currentSnackbarData?.dismiss()
                shouldHideKeyboard.value = true
                onLogIn(email, password)
            }
        }

        // The form gets only the wrapped action, so every login from it goes through the cleanup
        // above.
        CredentialsView(lastUsedEmail = lastUsedEmail, onLogIn = onLogInAction)
    }
}
