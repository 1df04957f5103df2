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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.glide.fieldagent.models.Task

/**
 * Builds 100 copies of the same Task.repairDone. The list is not remembered, so it is rebuilt on
 * every recomposition.
 */
@Composable
fun HistoryScreen(modifier: Modifier = Modifier, onBackPressed: () -> Unit) {
    val data = mutableListOf<Task>().apply {
        repeat(100) {
            add(Task.repairDone)
        }
    }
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
                // Rows are looked up by position with no keys, so identical entries in the list
                // are fine.
                items(data.size) { index ->
                    val task = data[index]
                    TaskCompactView(modifier = Modifier.padding(horizontal = 16.dp), task = task)
                    // The 16dp start inset matches the row's horizontal padding, so the divider
                    // lines up with the row content.
                    Divider(modifier = Modifier
                        .padding(start = 16.dp, top = 8.dp)
                        .height(.75.dp)
                    )
                }
            }
        }
    )
}
