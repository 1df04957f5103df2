/*
 * Loads tasks of one status page by page into Compose state that the UI can observe.
 * fetchMoreTasks requests the next page of 20 and stops once the list reaches the reported total;
 * refresh clears everything and starts over from the first page.
 */
package io.glide.fieldagent.network

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

import io.glide.fieldagent.models.PageRequest
import io.glide.fieldagent.models.Session
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.models.TaskQuery
import io.glide.fieldagent.models.TaskStatus

class TaskManager(private val status: TaskStatus, private val session: Session) {

    private var currentPage = 0
    private var isFetching = false
    val canLoadMoreTasks = mutableStateOf(true)
    val tasks = mutableStateListOf<Task>()

    suspend fun fetchMoreTasks() {
        // Skips the call while a fetch is running or after the last page, so overlapping calls
        // don't ask for the same page twice.
        if (!canLoadMoreTasks.value || isFetching) {
            return
        }
        isFetching = true
        val query = TaskQuery(
            null, null, null, null,
            PageRequest(currentPage + 1, pageSize),
            null, status, null, null
        )
        // A failed fetch ends the call too, so later calls can ask again.
        val results = try { ApiService.getTasks(session.authToken, query) } finally { isFetching = false }
        // Advanced only after a successful fetch, so a failed page is asked for again on the next
        // call.
        currentPage++
        tasks.addAll(results.results)
        // Example: with a total of 45, the list grows to 20, then 40, then 45, and loading stops
        // after the third page.
        canLoadMoreTasks.value = tasks.size < results.totalResults
    }

    suspend fun refresh() {
        currentPage = 0
        isFetching = false
        canLoadMoreTasks.value = true
        tasks.clear()
        fetchMoreTasks()
    }

    fun filteredTasks(term: String): List<Task> {
        // Case-insensitive substring match on the registration number; an empty term matches every
        // task.
        return tasks.filter { it.vehicle.registrationNumber.uppercase().contains(term.uppercase()) }
    }

    companion object {
        private const val pageSize = 20
    }


}
