/*
 * Keeps the history screen's title text and back chevron icon as singleton composable lambdas, so
 * each composition reuses one instance.
 */
package io.glide.fieldagent.module.main

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import io.glide.fieldagent.R

// Shared composable lambdas of the history screen, each registered under its own group key.
@Suppress("ClassName", "UNCHECKED_CAST")
internal object ComposableSingletonsHistoryScreen {
    val titleText = composableLambdaInstance(
        key = -985533737,
        tracked = false,
        block = @Composable {
            Text(text = stringResource(R.string.history))
        }
    ) as @Composable () -> Unit

    val backIcon = composableLambdaInstance(
        key = -985533176,
        tracked = false,
        block = @Composable {
            // A null content description leaves accessibility services with no label for this
            // icon.
            Icon(Icons.Default.ChevronLeft, null)
        }
    ) as @Composable () -> Unit
}
