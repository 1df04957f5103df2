package io.glide.fieldagent.module.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import io.glide.fieldagent.models.Task

// Shared composable lambdas of the task view, each registered under its own group key.
@Suppress("ClassName", "UNCHECKED_CAST")
internal object ComposableSingletonsTaskView {
    /**
     * To-do sample task. All five callbacks are no-ops, so buttons do nothing here.
     */
    val sampleToDoTaskView = composableLambdaInstance(key = -985541330, tracked = false, block = @Composable {
        TaskView(
            task = Task.cleaningToDo,
            onRoute = {},
            onStart = {},
            onFinish = {},
            onLock = {},
            onUnlock = {}
        )
    }) as @Composable () -> Unit

    /**
     * In-progress sample, so the view can be seen in a second task state.
     */
    val sampleInProgressTaskView = composableLambdaInstance(key = -985541400, tracked = false, block = @Composable {
            TaskView(
                task = Task.chargingInProgress,
                onRoute = {},
                onStart = {},
                onFinish = {},
                onLock = {},
                onUnlock = {}
            )
    }) as @Composable () -> Unit
}
