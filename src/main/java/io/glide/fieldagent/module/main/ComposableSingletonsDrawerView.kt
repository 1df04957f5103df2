/*
 * Holds the drawer's text labels, log-out texts and a sample drawer as composable lambdas created
 * once in a singleton object, so every composition reuses the same instance instead of allocating
 * a new lambda. The labels take a RowScope parameter and are cast to RowScope receivers so they
 * fit Material button content slots. The white-background variant reuses the sample drawer lambda
 * rather than building its own copy.
 */
package io.glide.fieldagent.module.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.glide.fieldagent.R
import io.glide.fieldagent.models.BackUser

// Shared composable lambdas of the drawer, each registered under its own group key.
@Suppress("ClassName", "UNCHECKED_CAST")
internal object ComposableSingletonsDrawerView {
    /**
     * History label: 24 dp in from the leading edge with 8 dp above and below. Since the padding
     * comes before fillMaxWidth, the text spans the full width minus that inset, so
     * TextAlign.Start places it against the inset.
     */
    val historyButtonText = composableLambdaInstance(
        key = -985532868,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = stringResource(R.string.history),
                modifier = Modifier
                    .padding(start = 24.dp)
                    .padding(vertical = 8.dp)
                    .fillMaxWidth(),
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.button
            )
        }
    ) as @Composable RowScope.() -> Unit

    /**
     * Same padding, width and alignment as the history label, differing only in its string and red
     * colour.
     */
    val logOutButtonText = composableLambdaInstance(
        key = -985532384,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = stringResource(R.string.log_out),
                modifier = Modifier
                    .padding(start = 24.dp)
                    .padding(vertical = 8.dp)
                    .fillMaxWidth(),
                color = Color.Red,
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.button
            )
        }
    ) as @Composable RowScope.() -> Unit

    /**
     * Log-out confirm label in red, with a RowScope receiver so it can fill a button content slot.
     */
    val logOutConfirmText = composableLambdaInstance(
        key = -985531370,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = stringResource(R.string.log_out_confirm),
                color = Color.Red
            )
        }
    ) as @Composable RowScope.() -> Unit

    val logOutCancelText = composableLambdaInstance(
        key = -985530614,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = stringResource(R.string.cancel))
        }
    ) as @Composable RowScope.() -> Unit

    val logOutMessage = composableLambdaInstance(
        key = -985531006,
        tracked = false,
        block = @Composable {
            // No receiver scope, unlike the labels above, so it can be passed where a plain
            // @Composable () -> Unit is expected.
            Text(text = stringResource(R.string.log_out_message))
        }
    ) as @Composable () -> Unit

    /**
     * Renders DrawerView from a fixed BackUser with the field-agent role, the "en" locale and no
     * companies.
     */
    val sampleDrawer = composableLambdaInstance(
        key = -985530774,
        tracked = false,
        block = @Composable {
            // Sample user with an empty id. Only names, email and role matter for display, and both
            // callbacks do nothing.
            DrawerView(
                user = BackUser(
                    id = "",
                    firstName = "John",
                    lastName = "Doe",
                    email = "john.doe@example.com",
                    role = BackUser.Role.FIELD_AGENT,
                    locale = "en",
                    companies = emptyList()
                ),
                onViewHistory = {},
                onLogOut = {}
            )
        }
    ) as @Composable () -> Unit

    val sampleDrawerOnWhite = composableLambdaInstance(
        key = -985530815,
        tracked = false,
        block = @Composable {
            // Passes the sampleDrawer instance itself as the Surface content, so the same drawer
            // appears on white. The property is read only when this block runs, after the object
            // is fully initialised.
            Surface(
                color = Color.White,
                content = sampleDrawer
            )
        }
    ) as @Composable () -> Unit
}
