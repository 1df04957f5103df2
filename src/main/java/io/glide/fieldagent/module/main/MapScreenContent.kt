/*
 * Supplies the map screen's body as a composable lambda that takes padding values, stacking in one
 * Box the map, a row of two round buttons, a card for the selected task and a loading overlay. All
 * state is hoisted: the caller owns every MutableState and callback, and this code only reads and
 * writes them. A marker tap in MapView sets selectedTask, and that value alone decides whether
 * TaskView is drawn.
 */
package io.glide.fieldagent.module.main

import android.content.Context

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.glide.fieldagent.util.ui.LoadingView
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.util.ui.CircleButton

import kotlinx.coroutines.Job

/**
 * A tap on empty map both collapses the bottom sheet and clears selectedTask, which removes the
 * task card on the next recomposition. Camera moves only collapse the sheet and keep the
 * selection.
 */
@Composable
fun MapScreenContent(
    shouldZoomToCurrentPosition: MutableState<Boolean>,
    taskListViewModel: TaskListViewModel,
    selectedTask: MutableState<Task?>,
    collapseBottomSheet: () -> Job,
    openDrawer: () -> Job,
    showStartTaskAlert: MutableState<Boolean>,
    showFinishTaskAlert: MutableState<Boolean>,
    context: Context,
    generalLock: (task: Task) -> Unit,
    generalUnlock: (task: Task) -> Unit,
    isLoading: MutableState<Boolean>
): @Composable() ((paddingValues: PaddingValues) -> Unit) = {
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        //Map
        MapView(
            shouldZoomToCurrentPosition = shouldZoomToCurrentPosition,
            inProgressTasks = taskListViewModel.inProgressTaskManager.tasks,
            toDoTasks = taskListViewModel.toDoTaskManager.tasks,
            onMapClick = {
                collapseBottomSheet()
                selectedTask.value = null
            },
            onCameraMove = { collapseBottomSheet() },
            onSelectTask = { task ->
                selectedTask.value = task
            })

        //Menu row
        Row(
            modifier = Modifier
                .padding(top = 16.dp)
                .padding(horizontal = 16.dp)
        ) {
            // The sheet is collapsed before the drawer opens. Both calls return a Job that is not
            // awaited, so the two animations can overlap.
            CircleButton(
                size = 40.dp,
                imageVector = Icons.Default.Menu,
                contentDescription = "Menu icon",
                onClick = {
                    collapseBottomSheet()
                    openDrawer()
                })
            // The weighted spacer takes the row's leftover width, pushing the position button to
            // the far end away from the menu button.
            Spacer(Modifier.weight(1f))
            // The flag is flipped rather than set to true, so every press changes its value and
            // MapView receives a new value each time.
            CircleButton(
                size = 40.dp,
                imageVector = Icons.Outlined.NearMe,
                contentDescription = "Current position icon",
                onClick = {
                    collapseBottomSheet()
                    shouldZoomToCurrentPosition.value = !shouldZoomToCurrentPosition.value
                })
        }

        //Start task button if on task marker
        selectedTask.value?.let { task ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                // Start and finish only raise the alert flags. The lock callbacks pass the task
                // captured at composition, and the route opens navigation to its coordinates.
                TaskView(
                    modifier = Modifier
                        .padding(horizontal = 18.dp)
                        .padding(bottom = 18.dp),
                    task = task,
                    onRoute = {
                        openGoogleMaps(context, task)
                    },
                    onStart = { showStartTaskAlert.value = true },
                    onFinish = { showFinishTaskAlert.value = true },
                    onLock = { generalLock(task) },
                    onUnlock = { generalUnlock(task) })
            }
        }

        // Loading element
        AnimatedVisibility(visible = isLoading.value, enter = fadeIn(), exit = fadeOut()) {
            // Drawn last in the Box, this overlay sits above the map, buttons and task card.
            // Transparent black copied with alpha 0.56 dims the whole screen.
            Box(
                modifier = Modifier
                    .background(Color.Transparent.copy(alpha = 0.56f))
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                LoadingView()
            }
        }

    }
}
