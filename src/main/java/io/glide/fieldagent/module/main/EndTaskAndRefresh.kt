/*
 * Ends a task on the server, then removes its stored Bluetooth token, clears the selection and
 * flags the task list for refresh. An FAError from any step is written to error instead. Other
 * exception types pass through to the caller.
 */
package io.glide.fieldagent.module.main

import android.content.Context

import androidx.compose.runtime.MutableState

import io.glide.fieldagent.models.FAError
import io.glide.fieldagent.models.LocalDatabase
import io.glide.fieldagent.models.Session
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.network.ApiService

internal suspend fun endTaskAndRefresh(
    session: Session,
    task: Task,
    context: Context,
    shouldRefreshTaskList: MutableState<Boolean>,
    selectedTask: MutableState<Task?>,
    error: MutableState<FAError?>
) {
    try {
        ApiService.endTask(session.authToken, task)
        // This runs only after endTask returns, so a failed server call leaves the token, the
        // selection and the refresh flag unchanged.
        LocalDatabase.deleteBluetoothTokenForTask(context, task.id)
        selectedTask.value = null
        shouldRefreshTaskList.value = true
    } catch (e: FAError) {
        error.value = e
    }
}
