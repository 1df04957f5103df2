/*
 * Draws the settings sheet's content: one red log-out text button inside a full-width padded
 * column, which only reports the press to the caller.
 */
package io.glide.fieldagent.module.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.glide.fieldagent.R

@Composable
fun SettingsScreen(modifier: Modifier = Modifier, onLogOutButtonPressed: () -> Unit) {
    // fillMaxWidth and the 16 dp padding are chained after the caller's modifier, so they apply on
    // top of whatever the caller passed.
    Column(modifier = modifier.fillMaxWidth().padding(16.dp)) {
        // The button does nothing itself; the caller's callback owns what logging out means.
        TextButton(onClick = onLogOutButtonPressed) {
            Text(text = stringResource(R.string.log_out), color = Color.Red)
        }
    }
}
