/*
 * Wraps a sample compact view of Task.cleaningToDo in singleton composable lambdas, one bare and
 * one on a Surface.
 */
package io.glide.fieldagent.module.main

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import io.glide.fieldagent.models.Task

// Shared composable lambdas of the compact task view, each registered under its own group key.
@Suppress("ClassName", "UNCHECKED_CAST")
internal object ComposableSingletonsTaskCompactView {
    val sampleTaskCompactView = composableLambdaInstance(
        key = -985537525,
        tracked = false,
        block = @Composable {
            TaskCompactView(
                task = Task.cleaningToDo
            )
        }
    ) as @Composable () -> Unit

    val sampleTaskCompactViewOnSurface = composableLambdaInstance(
        key = -985537453,
        tracked = false,
        block = @Composable {
            // The colour is set explicitly to the theme's surface colour. The content is the bare
            // sample lambda, read when this block runs.
            Surface(
                color = MaterialTheme.colors.surface,
                content = sampleTaskCompactView
            )
        }
    ) as @Composable () -> Unit
}
