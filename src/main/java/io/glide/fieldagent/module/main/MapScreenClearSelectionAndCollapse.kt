/*
 * Clears selectedTask and then starts the sheet collapse. The Job returned by collapseBottomSheet
 * is dropped, not joined.
 */
package io.glide.fieldagent.module.main

import androidx.compose.runtime.MutableState

import io.glide.fieldagent.models.Task

import kotlinx.coroutines.Job

internal class MapScreenClearSelectionAndCollapse(
    private val selectedTask: MutableState<Task?>,
    private val collapseBottomSheet: () -> Job
) : () -> Unit {

    override fun invoke() {
        selectedTask.value = null
        collapseBottomSheet()
    }
}
