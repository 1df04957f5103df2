/*
 * Holds the state for a task list split into in-progress and waiting-for-field-agent tasks, each
 * loaded by its own TaskManager built from the same session. refresh reloads both managers in turn
 * and exposes progress and any FAError as Compose state. search fills two snapshot lists from each
 * manager's filtered tasks after a debounce, and endSearching leaves search mode and empties those
 * lists.
 */
package io.glide.fieldagent.module.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import io.glide.fieldagent.models.FAError
import io.glide.fieldagent.models.Session
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.models.TaskStatus
import io.glide.fieldagent.network.TaskManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TaskListViewModel(val session: Session) : ViewModel() {
    /**
     * Written only by refresh on failure; nothing in this class resets it to null.
     */
    var error: MutableState<FAError?> = mutableStateOf<FAError?>(null)
        private set
    var isRefreshing: MutableState<Boolean> = mutableStateOf(false)
        private set

    val inProgressTaskManager = TaskManager(
        status = TaskStatus.IN_PROGRESS,
        session = session,
    )
    val toDoTaskManager = TaskManager(
        status = TaskStatus.WAITING_FOR_FIELD_AGENT,
        session = session,
    )

    fun refresh() {
        isRefreshing.value = true
        // Only FAError is caught, so isRefreshing returns to false on that failure, which is kept
        // in error. The to-do list is skipped if the in-progress refresh throws.
        viewModelScope.launch {
            try {
                inProgressTaskManager.refresh()
                toDoTaskManager.refresh()
            } catch (e: FAError){ error.value = e }

            isRefreshing.value = false
        }
    }

    // search bar
    var isInSearchMode: MutableState<Boolean> = mutableStateOf(false)
        private set
    var filteredInProgressTasks: SnapshotStateList<Task> = mutableStateListOf<Task>()
        private set
    var filteredToDoTasks: SnapshotStateList<Task> = mutableStateListOf<Task>()
        private set
    private var searchJob: Job? = null

    fun search(term: String) {
        // Search mode switches on at once, before the debounce, so the filtered lists keep their
        // previous contents, or stay empty, for up to 300ms.
        isInSearchMode.value = true

        // Debounce: cancel any pending search and only filter
        // once 300ms have passed without a new search term
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(300)

            // Clearing and refilling both happen after the delay, so a search cancelled during its
            // wait leaves the last results in place.
            filteredInProgressTasks.clear()
            filteredInProgressTasks.addAll(inProgressTaskManager.filteredTasks(term))
            filteredToDoTasks.clear()
            filteredToDoTasks.addAll(toDoTaskManager.filteredTasks(term))
        }
    }

    /**
     * searchJob is not cancelled here, so a search still in its delay will refill the lists after
     * they are cleared, while isInSearchMode stays false.
     */
    fun endSearching() {
        isInSearchMode.value = false
        filteredInProgressTasks.clear()
        filteredToDoTasks.clear()
    }
}
