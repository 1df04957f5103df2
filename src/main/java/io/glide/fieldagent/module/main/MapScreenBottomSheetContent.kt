/*
 * Renders the task list inside the map's bottom sheet and connects it to three handler objects.
 * Focus landing in the list expands the sheet. The drawer arrow toggles the sheet between
 * collapsed and expanded. Picking a task collapses the sheet and stores that task in selectedTask.
 */
package io.glide.fieldagent.module.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent

import io.glide.fieldagent.models.Task

import kotlinx.coroutines.Job

// Sheet content of the map's bottom sheet scaffold: the task list.
@Composable
internal fun ColumnScope.MapScreenBottomSheetContent(
    expandBottomSheet: () -> Job,
    taskListViewModel: TaskListViewModel,
    shouldRefreshTaskList: MutableState<Boolean>,
    bottomSheetScaffoldState: BottomSheetScaffoldState,
    collapseBottomSheet: () -> Job,
    selectedTask: MutableState<Task?>
) {
    // Keying remember on the lambdas keeps the same handler instance across recompositions. The
    // modifier and callbacks therefore stay equal unless one of their inputs changes.
    val modifier = Modifier.onFocusEvent(remember(expandBottomSheet) {
        MapScreenFocusExpander(expandBottomSheet)
    })
    // The toggle reads the scaffold state when clicked, not when built, so it follows the sheet's
    // current position.
    val onLeftArrowClicked = remember(bottomSheetScaffoldState, expandBottomSheet, collapseBottomSheet) {
        MapScreenSheetToggle(
            bottomSheetScaffoldState,
            expandBottomSheet,
            collapseBottomSheet
        )
    }
    val onTaskSelected = remember(collapseBottomSheet, selectedTask) {
        MapScreenTaskSelector(collapseBottomSheet, selectedTask)
    }
    TaskListView(
        modifier = modifier,
        viewModel = taskListViewModel,
        shouldRefresh = shouldRefreshTaskList,
        onDrawerClick = onLeftArrowClicked,
        onSelectTask = onTaskSelected
    )
}
