/*
 * Provides the search bar's placeholder, search icon and cancel label, plus a sample SearchBarView
 * and a Surface-wrapped variant, as singleton composable lambdas. The wrapped variant passes the
 * sample lambda itself as the Surface content, so both refer to one instance.
 */
package io.glide.fieldagent.module.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.glide.fieldagent.R

// Shared composable lambdas of the search bar, each registered under its own group key.
@Suppress("ClassName", "UNCHECKED_CAST")
internal object ComposableSingletonsSearchBarView {
    val placeholderText = composableLambdaInstance(
        key = -985532033,
        tracked = false,
        block = @Composable {
            Text(text = stringResource(R.string.search_by_plate))
        }
    ) as @Composable () -> Unit

    val searchIcon = composableLambdaInstance(
        key = -985532871,
        tracked = false,
        block = @Composable {
            // Unlike the history back icon, this icon carries a fixed English description for
            // accessibility rather than a string resource.
            Icon(Icons.Default.Search, "Search icon")
        }
    ) as @Composable () -> Unit

    val cancelButtonText = composableLambdaInstance(
        key = -985531765,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = stringResource(R.string.cancel))
        }
    ) as @Composable RowScope.() -> Unit

    val sampleSearchBar = composableLambdaInstance(
        key = -985530986,
        tracked = false,
        block = @Composable {
            // Remembered so the flag survives recomposition. It starts false and nothing here
            // changes it, and every callback passed below is a no-op.
            val showCancelButton = remember { mutableStateOf(false) }
            SearchBarView(
                modifier = Modifier.height(54.dp),
                onSearchTermChanged = {},
                shouldCancel = showCancelButton,
                onDone = {},
                onCancel = {}
            )
        }
    ) as @Composable () -> Unit

    val sampleSearchBarOnSurface = composableLambdaInstance(
        key = -985531008,
        tracked = false,
        block = @Composable {
            // No colour is given, so the Surface falls back to the theme's surface colour.
            Surface(content = sampleSearchBar)
        }
    ) as @Composable () -> Unit
}
