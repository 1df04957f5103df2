/*
 * Draws the icon for the password visibility toggle. It reads the shared hidden flag, so the icon
 * is redrawn whenever that state changes.
 */
package io.glide.fieldagent.module.login

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PasswordVisibilityIcon(private val passwordHidden: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // While the password is hidden it shows the open-eye icon; once shown, it shows the
        // crossed-out eye.
        val icon = if (passwordHidden.value) Icons.Filled.Visibility else Icons.Filled.VisibilityOff
        
        Icon(icon, contentDescription = "Show/hide password icon")
    }
}
