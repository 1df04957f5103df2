package io.glide.fieldagent.util.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Row with a circular progress indicator in it. The row has even flex on both sides centering the
 * circular progress indicator. Holds vertical padding of 16.dp
 */
@Composable
fun CircularProgressRow() {
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Both spacers take weight 1f and split the leftover width equally, which keeps the
        // indicator centered.
        Spacer(Modifier.weight(1f))

        // Padding comes before size, so the indicator draws at 24.dp inside a 56.dp-tall slot (16
        // + 24 + 16).
        CircularProgressIndicator(
            modifier = Modifier
                .padding(vertical = 16.dp)
                .size(24.dp),
            color = MaterialTheme.colors.secondary,
            strokeWidth = 2.dp
        )

        Spacer(Modifier.weight(1f))
    }
}
