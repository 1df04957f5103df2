package io.glide.fieldagent.module.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda of the task list header, registered under its own group key.
@Suppress("ClassName", "UNCHECKED_CAST")
internal object ComposableSingletonsTaskListHeaderView {
    val sampleTaskListHeaderView = composableLambdaInstance(
        key = -985533764, tracked = false, block = @Composable {
            // Fixed English label, not a string resource, so it is never translated.
            TaskListHeaderView(title = "Tasks to do")
        }) as @Composable () -> Unit
}
