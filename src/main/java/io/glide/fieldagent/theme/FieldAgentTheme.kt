/*
 * Wraps composable content in MaterialTheme with ColorPalette, so descendants read these colors
 * through MaterialTheme.colors.
 */
package io.glide.fieldagent.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun FieldAgentTheme(content: @Composable () -> Unit) {
	MaterialTheme(
		colors = ColorPalette,
		content = content
	)
}
