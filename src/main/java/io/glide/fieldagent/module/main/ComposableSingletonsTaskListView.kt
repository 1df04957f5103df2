/*
 * Renders TaskListView with a view model built on Session.default, a remembered refresh flag that
 * starts false, and no-op drawer and selection callbacks.
 */
package io.glide.fieldagent.module.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf

import io.glide.fieldagent.models.Session

// Shared composable lambda of the task list, registered under its own group key.
@Suppress("ClassName", "UNCHECKED_CAST")
internal object ComposableSingletonsTaskListView {
    val sampleTaskListView = composableLambdaInstance(key = -985534933, tracked = false, block = @Composable {
        // Not wrapped in remember, so each run of this block constructs a new view model.
        val vm = TaskListViewModel(session = Session.default)
        val state = remember { mutableStateOf(false) }
        TaskListView(
            viewModel = vm,
            shouldRefresh = state,
            onDrawerClick = {},
            onSelectTask = {}
        )
    }) as @Composable () -> Unit
}
