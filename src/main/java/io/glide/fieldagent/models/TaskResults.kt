/*
 * One page of tasks with its paging counters and total result count.
 */
package io.glide.fieldagent.models

data class TaskResults(
    val results: List<Task>,
    val currentPage: Int,
    val pageSize: Int,
    val totalPages: Int,
    val totalResults : Int
)
