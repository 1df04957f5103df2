/*
 * Draws a full-size overlay with a faint onSurface tint and an orange spinner centred in it; the
 * overlay takes taps without ripple, so content beneath cannot be clicked while it shows.
 */
package io.glide.fieldagent.util.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.glide.fieldagent.theme.orange

@Composable
fun LoadingView(modifier: Modifier = Modifier) {
    // The caller's modifier is applied only to the inner Column, not to this overlay Box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .noRippleClickable { }
            .background(color = MaterialTheme.colors.onSurface.copy(alpha = 0.1f)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Equal-weight spacers above and below split spare height evenly, centring the spinner
            // vertically.
            Spacer(Modifier.weight(1f))

            CircularProgressIndicator(
                color = orange
            )

            Spacer(Modifier.weight(1f))
        }
    }
}
