/*
 * Builds a scrollable, pull-to-refresh task list in Compose. It has a tappable handle row, a
 * search bar, and two sections: in-progress tasks and to-do tasks. TaskListView reads its state
 * from TaskListViewModel and picks each section's contents. In search mode a section shows the
 * filtered list; otherwise it shows that section's paged task manager list. Each section is handed
 * to taskSection, which draws a sticky header and either the task rows or an empty state, and
 * requests the next page when its last row composes. Errors of type FAError from those page
 * fetches are stored in viewModel.error instead of propagating.
 */
package io.glide.fieldagent.module.main

import android.content.Context
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import io.glide.fieldagent.R
import io.glide.fieldagent.models.FAError
import io.glide.fieldagent.models.Session
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.models.TaskStatus
import io.glide.fieldagent.theme.FieldAgentTheme
import io.glide.fieldagent.util.ui.CircularProgressRow
import io.glide.fieldagent.util.ui.noRippleClickable
import kotlinx.coroutines.launch

/**
 * Task List is a reusable view to display, load, and refresh
 * a list of tasks.
 */
@ExperimentalFoundationApi
@ExperimentalMaterialApi
@ExperimentalAnimationApi
@ExperimentalComposeUiApi
@Composable
fun TaskListView(
    modifier: Modifier = Modifier,
    heightFraction: Float = 0.9f,
    viewModel: TaskListViewModel,
    shouldRefresh: MutableState<Boolean>,
    onDrawerClick: () -> Unit,
    onSelectTask: (Task) -> Unit
) {
    // Delegated read, so a change in the view model's refreshing flag recomposes this view and
    // feeds the SwipeRefresh indicator.
    val isRefreshing by viewModel.isRefreshing

    // Remembered flag passed to SearchBarView as shouldCancel; within this view it is only ever
    // set to true, and only in the pull-to-refresh handler.
    val shouldCancelSearch = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Shared by the scroll listener and the search callbacks; the keyboard controller can be null,
    // hence the safe call.
    val hideKeyboardAndClearFocus = {
        focusManager.clearFocus()
        keyboard?.hide()
    }
    // Remembered so one connection object survives recomposition. onPreScroll runs before the list
    // consumes a scroll, so any drag dismisses the keyboard first, and returning the default
    // result leaves the scroll itself unchanged.
    val scrollListener = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                hideKeyboardAndClearFocus()
                return super.onPreScroll(available, source)
            }
        }
    }

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // The caller uses shouldRefresh as a one-shot trigger. Resetting it to false right after
    // refresh() keeps later recompositions from calling refresh() again.
    if (shouldRefresh.value) {
        viewModel.refresh()
        shouldRefresh.value = false
    }

    Surface(
        modifier = modifier
            .nestedScroll(scrollListener)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(heightFraction)
        ) {
            // Tapping anywhere on this row calls onDrawerClick. The two weight(1f) spacers split
            // the leftover width evenly, which centers the 32 by 6 dp rounded pill.
            Row(modifier = Modifier.noRippleClickable { onDrawerClick() }) {
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier
                        .padding(vertical = 8.dp)
                        .size(32.dp, 6.dp)
                        .clip(RoundedCornerShape(CornerSize(4.dp)))
                        .background(MaterialTheme.colors.onSurface.copy(alpha = 0.2f))
                )
                Spacer(Modifier.weight(1f))
            }

            // Each term change goes to viewModel.search. Done only dismisses the keyboard, while
            // cancel also takes the view model out of search mode.
            SearchBarView(
                modifier = Modifier.padding(16.dp),
                onSearchTermChanged = { viewModel.search(it) },
                shouldCancel = shouldCancelSearch,
                onDone = { hideKeyboardAndClearFocus() },
                onCancel = {
                    hideKeyboardAndClearFocus()
                    viewModel.endSearching()
                }
            )

            // A pull reloads the data, leaves search mode in the view model, and raises
            // shouldCancelSearch so the search bar is told to cancel too.
            SwipeRefresh(
                state = rememberSwipeRefreshState(isRefreshing),
                onRefresh = {
                    viewModel.refresh()
                    viewModel.endSearching()
                    shouldCancelSearch.value = true
                }
            ) {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // While searching, the filtered list is shown and canLoadMore is forced to
                    // false, so no loading spinner appears under filtered results.
                    val inProgressTasks = if (viewModel.isInSearchMode.value) viewModel.filteredInProgressTasks else viewModel.inProgressTaskManager.tasks
                    val canLoadMoreInProgress = if (viewModel.isInSearchMode.value) false else viewModel.inProgressTaskManager.canLoadMoreTasks.value
                    // onBottomReached launches fetchMoreTasks in this composable's coroutine
                    // scope. Only FAError is caught and written to viewModel.error; any other
                    // exception is not handled here.
                    taskSection(
                        context = context,
                        status = TaskStatus.IN_PROGRESS,
                        tasks = inProgressTasks,
                        canLoadMore = canLoadMoreInProgress,
                        onSelectTask = onSelectTask,
                        onBottomReached = { coroutineScope.launch { try { viewModel.inProgressTaskManager.fetchMoreTasks() } catch (e: FAError) { viewModel.error.value = e } } }
                    )

                    // Same selection as the in-progress section, applied to the to-do manager and
                    // the filtered to-do list.
                    val todoTasks = if (viewModel.isInSearchMode.value) viewModel.filteredToDoTasks else viewModel.toDoTaskManager.tasks
                    val canLoadMoreTodo = if (viewModel.isInSearchMode.value) false else viewModel.toDoTaskManager.canLoadMoreTasks.value
                    taskSection(
                        context = context,
                        status = TaskStatus.WAITING_FOR_FIELD_AGENT,
                        tasks = todoTasks,
                        canLoadMore = canLoadMoreTodo,
                        onSelectTask = onSelectTask,
                        onBottomReached = { coroutineScope.launch { try { viewModel.toDoTaskManager.fetchMoreTasks() } catch (e: FAError) { viewModel.error.value = e } } }
                    )
                }
            }
        }
    }
}

/**
 * Adds one section to the LazyColumn: a sticky header holding the uppercased status description,
 * then either one empty-state item or one item per task.
 */
@ExperimentalFoundationApi
internal fun LazyListScope.taskSection(
    context: Context,
    status: TaskStatus,
    tasks: List<Task>,
    canLoadMore: Boolean,
    onSelectTask: (Task) -> Unit,
    onBottomReached: () -> Unit
) {
    stickyHeader {
        TaskListHeaderView(title = status.description(context).uppercase())
    }
    if (tasks.isEmpty()) {
        item {
            // An empty list that can still grow asks for a page right away and shows a spinner. An
            // empty list that cannot grow shows the italic no-tasks message instead.
            if (canLoadMore) {
                // This call happens during composition, so it runs every time this item is
                // composed, not just once.
                onBottomReached()
                CircularProgressRow()
            } else {
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 16.dp),
                    text = stringResource(R.string.no_tasks),
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center
                )
            }
        }
    } else {
        itemsIndexed(tasks) { index, task ->
            TaskCompactView(
                modifier = Modifier
                    .noRippleClickable { onSelectTask(task) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                task = task
            )
            // Each row is followed by a thin divider indented 16 dp from the start edge.
            Divider(thickness = 0.75f.dp, startIndent = 16.dp)

            // For example, with 5 tasks only index 4 matches. When that row composes, typically as
            // it scrolls into view, onBottomReached fires even if canLoadMore is false.
            val isLastItem = (index == tasks.size - 1)
            if (isLastItem) {
                onBottomReached()
            }
            // The spinner appears under the last row only when more tasks can still be loaded.
            if (canLoadMore && isLastItem) {
                CircularProgressRow()
            }
        }
    }
}

@ExperimentalAnimationApi
@ExperimentalFoundationApi
@ExperimentalMaterialApi
@ExperimentalComposeUiApi
@Preview(showBackground = true)
@Composable
private fun TaskListViewPreview() {
    // Preview using the default session and no-op callbacks. The trailing lambda fills
    // onSelectTask, and shouldRefresh starts false so rendering does not trigger a refresh.
    FieldAgentTheme {
        TaskListView(
            onDrawerClick = {},
            viewModel = TaskListViewModel(session = Session.default),
            shouldRefresh = mutableStateOf(false)
        ) {}
    }
}
