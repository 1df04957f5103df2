/*
 * Starts a task on the server and selects the vehicleTask the server returns. It then saves a
 * Bluetooth token for the started task and flags the task list for refresh. An FAError from any
 * step goes into error.
 */
package io.glide.fieldagent.module.main

import android.content.Context

import androidx.compose.runtime.MutableState

import io.glide.fieldagent.models.FAError
import io.glide.fieldagent.models.LocalDatabase
import io.glide.fieldagent.models.Session
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.network.ApiService

internal suspend fun startTaskAndRefresh(
    session: Session,
    task: Task,
    context: Context,
    shouldRefreshTaskList: MutableState<Boolean>,
    selectedTask: MutableState<Task?>,
    error: MutableState<FAError?>
) {
    try {
        val startedTask = ApiService.startTask(session.authToken, task)
        // This is set before the token is saved. An FAError from addBluetoothTokenForTask
        // therefore leaves the new task selected but no refresh flagged.
        selectedTask.value = startedTask.vehicleTask
        LocalDatabase.addBluetoothTokenForTask(context, startedTask)
        shouldRefreshTaskList.value = true
    } catch (e: FAError) {
        error.value = e
    }
}
