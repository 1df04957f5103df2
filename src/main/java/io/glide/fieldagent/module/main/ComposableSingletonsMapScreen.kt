/*
 * Supplies the map screen's loading content, start-task confirm and cancel labels, start button
 * label and a centred privacy icon row as singleton composable lambdas reused on every
 * composition. Each lambda's parameter type matches the slot it fills: AnimatedVisibilityScope for
 * animated-visibility content, RowScope for button labels, and no receiver otherwise.
 */
package io.glide.fieldagent.module.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.glide.fieldagent.R
import io.glide.fieldagent.theme.blue
import io.glide.fieldagent.util.ui.LoadingView

// Shared composable lambdas of the map screen, each registered under its own group key.
@Suppress("ClassName", "UNCHECKED_CAST")
internal object ComposableSingletonsMapScreen {
    /**
     * The receiver is AnimatedVisibilityScope, matching the content parameter of
     * AnimatedVisibility. The scope itself is unused, and only LoadingView is drawn.
     */
    val loadingContent = composableLambdaInstance(
        key = -985538674,
        tracked = false,
        block = @Composable { _: AnimatedVisibilityScope ->
            LoadingView()
        }
    ) as @Composable AnimatedVisibilityScope.() -> Unit

    /**
     * Confirm label in the theme's secondary colour, unlike the cancel label below, which keeps
     * the default text colour.
     */
    val startTaskConfirmText = composableLambdaInstance(
        key = -985550135,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = stringResource(R.string.start_task_confirm),
                color = MaterialTheme.colors.secondary
            )
        }
    ) as @Composable RowScope.() -> Unit

    val startTaskCancelText = composableLambdaInstance(
        key = -985549355,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = stringResource(R.string.cancel))
        }
    ) as @Composable RowScope.() -> Unit

    val startButtonText = composableLambdaInstance(
        key = -985549839,
        tracked = false,
        block = @Composable {
            Text(text = stringResource(R.string.start))
        }
    ) as @Composable () -> Unit

    val privacyIconRow = composableLambdaInstance(
        key = -985548963,
        tracked = false,
        block = @Composable {
            // The row is fixed at 44 dp tall. The image fills that height through
            // ContentScale.FillHeight and is tinted with the theme's blue.
            Row(
                modifier = Modifier.height(44.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The two equal-weight spacers split whatever width the image leaves, one on each
                // side.
                Spacer(Modifier.weight(1f))
                Image(
                    imageVector = Icons.Filled.PrivacyTip,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillHeight,
                    colorFilter = ColorFilter.tint(blue)
                )
                Spacer(Modifier.weight(1f))
            }
        }
    ) as @Composable () -> Unit
}
