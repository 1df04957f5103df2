/*
 * Shows a paged list of done tasks in a scaffold with a close button. A TaskManager tied to the
 * session holds the loaded tasks. The first fetch runs when the screen enters composition, and
 * each later fetch is launched when the last row is composed, adding the next page. FAError
 * failures are caught and dropped, so the list keeps whatever it already holds.
 */
package io.glide.fieldagent.module.main

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.glide.fieldagent.models.FAError
import io.glide.fieldagent.models.Session
import io.glide.fieldagent.models.TaskStatus
import io.glide.fieldagent.network.TaskManager
import kotlinx.coroutines.launch

/**
 * The signed-in user's done tasks from the backend: the first page when the screen opens, the
 * next one when the list reaches its end.
 */
@Composable
fun HistoryScreen(modifier: Modifier = Modifier, session: Session, onBackPressed: () -> Unit) {
    // The manager is rebuilt only when session changes, so pages already loaded survive
    // recomposition.
    val taskManager = remember(session) { TaskManager(status = TaskStatus.DONE, session = session) }
    val coroutineScope = rememberCoroutineScope()
    // Keyed on taskManager, so the first page is requested once per manager. With no rows, the
    // end-of-list fetch below has nothing to set it off.
    LaunchedEffect(taskManager) { try { taskManager.fetchMoreTasks() } catch (e: FAError) {} }
    val data = taskManager.tasks
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("History") },
                navigationIcon = {
                    IconButton(onClick = onBackPressed) {
                        Icon(Icons.Filled.Close, null)
                    }
                }
            )
        },
        content = {
            LazyColumn {
                // Rows are looked up by position with no keys.
                items(data.size) { index ->
                    val task = data[index]
                    TaskCompactView(modifier = Modifier.padding(horizontal = 16.dp), task = task)
                    if (index == data.size - 1) {
                        // This runs every time the last row composes. For example, with 20 tasks
                        // it runs when row 19 appears. It uses the remembered scope, so
                        // composition does not wait for the network.
                        coroutineScope.launch { try { taskManager.fetchMoreTasks() } catch (e: FAError) {} }
                    }
                    Divider(modifier = Modifier
                        .padding(start = 16.dp, top = 8.dp)
                        .height(.75.dp)
                    )
                }
            }
        }
    )
}
