/*
 * Draws a full-width list section header: a Surface filled with gray40 holding the title as h6
 * text, padded 16dp horizontally and 4dp vertically. The caller's modifier is applied to the
 * Surface first, and fillMaxWidth is chained after it. A preview shows a sample title inside
 * FieldAgentTheme.
 */
package io.glide.fieldagent.module.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import io.glide.fieldagent.theme.FieldAgentTheme
import io.glide.fieldagent.theme.gray40

@Composable
fun TaskListHeaderView(modifier: Modifier = Modifier, title: String) {
    Surface(
        modifier = modifier
            .fillMaxWidth(),
        color = gray40,
    ) {
        // Text builds a fresh Modifier, so caller modifiers affect only the Surface and never the
        // text padding.
        Text(
            text = title,
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.h6
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun TaskListHeaderViewPreview() {
    FieldAgentTheme {
        TaskListHeaderView(
            title = "Some beautiful title in the list"
        )
    }
}
