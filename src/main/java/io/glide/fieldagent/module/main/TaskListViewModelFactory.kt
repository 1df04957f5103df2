/*
 * Hands ViewModelProvider a TaskListViewModel built on the held Session; modelClass is not
 * consulted, and the result is cast to the requested T.
 */
package io.glide.fieldagent.module.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.glide.fieldagent.models.Session

class TaskListViewModelFactory(private val session: Session) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = TaskListViewModel(session) as T
}
