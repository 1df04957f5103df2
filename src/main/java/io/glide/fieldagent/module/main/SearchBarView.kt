/*
 * A Compose search bar: a single-line text field reports every edit to the caller and runs onDone
 * from the keyboard's done action. A cancel button slides in while the field has focus. Local
 * remembered state holds the typed term and the button's visibility. The caller can clear the term
 * through the shared shouldCancel flag, which the bar resets itself.
 */
package io.glide.fieldagent.module.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import io.glide.fieldagent.theme.FieldAgentTheme
import io.glide.fieldagent.theme.gray20
import io.glide.fieldagent.theme.gray70

import kotlinx.coroutines.launch

@ExperimentalAnimationApi
@ExperimentalComposeUiApi
@Composable
fun SearchBarView(
    modifier: Modifier = Modifier,
    onSearchTermChanged: (String) -> Unit,
    shouldCancel: MutableState<Boolean>,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    // The field always displays this value, so it must be updated on each edit. Clearing it here
    // does not call onSearchTermChanged.
    val searchTerm = remember { mutableStateOf("") }
    val shouldShowCancelButton = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The caller requests a reset of the search term by setting shouldCancel.
    if (shouldCancel.value) {
        searchTerm.value = ""
        // Resetting the flag consumes the request, so later recompositions keep what the user
        // types instead of clearing it again.
        shouldCancel.value = false
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Focus drives the cancel button's visibility. weight(1f) gives the field whatever width
        // the button leaves.
        TextField(
            modifier = Modifier
                .onFocusChanged { focusState ->
                    shouldShowCancelButton.value = focusState.hasFocus
                }
                .weight(1f),
            singleLine = true,
            value = searchTerm.value,
            onValueChange = {
                searchTerm.value = it
                onSearchTermChanged(it)
            },
            placeholder = { Text("Search...") },
            leadingIcon = { Icon(Icons.Filled.Search, "Search") },
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            shape = RoundedCornerShape(4.dp),
            colors = TextFieldDefaults.textFieldColors(
                backgroundColor = gray20,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                leadingIconColor = gray70,
                placeholderColor = gray70
            )
        )

        AnimatedVisibility(visible = shouldShowCancelButton.value) {
            // onCancel runs at once, while the clear is launched as a coroutine in the remembered
            // scope. The caller is not sent the empty term through onSearchTermChanged, so it must
            // reset its own search state in onCancel.
            TextButton(onClick = { scope.launch { searchTerm.value = "" }; onCancel() }) {
                Text("CANCEL")
            }
        }
    }
}

@ExperimentalAnimationApi
@ExperimentalComposeUiApi
@Preview
@Composable
private fun SearchBarViewPreview() {
    FieldAgentTheme {
        // With shouldCancel starting true, the first composition clears the already empty term and
        // resets the flag to false.
        SearchBarView(
            onSearchTermChanged = {},
            onDone = {},
            onCancel = {},
            shouldCancel = mutableStateOf(true)
        )
    }
}
