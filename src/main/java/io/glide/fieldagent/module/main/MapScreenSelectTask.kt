/*
 * Writes the given task into selectedTask. Passing null clears the selection for every reader of
 * that state.
 */
package io.glide.fieldagent.module.main

import androidx.compose.runtime.MutableState

import io.glide.fieldagent.models.Task

internal class MapScreenSelectTask(
    private val selectedTask: MutableState<Task?>
) : (Task?) -> Unit {

    override fun invoke(it: Task?) {
        selectedTask.value = it
    }
}
