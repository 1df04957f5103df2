/*
 * Handles picking a task from the list. It collapses the sheet first and then stores the task in
 * selectedTask. It accepts only non-null tasks.
 */
package io.glide.fieldagent.module.main

import androidx.compose.runtime.MutableState

import io.glide.fieldagent.models.Task

import kotlinx.coroutines.Job

internal class MapScreenTaskSelector(
    private val collapseBottomSheet: () -> Job,
    private val selectedTask: MutableState<Task?>
) : (Task) -> Unit {

    override fun invoke(it: Task) {
        collapseBottomSheet()
        selectedTask.value = it
    }
}
