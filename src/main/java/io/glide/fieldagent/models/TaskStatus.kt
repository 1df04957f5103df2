/*
 * Lists the three task stages and maps each one to a theme color and a localized label.
 */
package io.glide.fieldagent.models

import android.content.Context

import androidx.compose.ui.graphics.Color

import io.glide.fieldagent.R
import io.glide.fieldagent.theme.blue
import io.glide.fieldagent.theme.orange

enum class TaskStatus {
    WAITING_FOR_FIELD_AGENT,
    IN_PROGRESS,
    DONE;

    val color: Color
        get() {
            // This when is exhaustive, so a new status must be given a color here.
            return when (this) {
                IN_PROGRESS -> blue
                WAITING_FOR_FIELD_AGENT -> orange
                DONE -> Color.Black
            }
        }


    fun description(context: Context): String {
        return when (this) {
            IN_PROGRESS -> context.getString(R.string.tasks_in_progress)
            WAITING_FOR_FIELD_AGENT -> context.getString(R.string.tasks_to_do)
            // Done tasks are labeled with the history string rather than a status name.
            DONE -> context.getString(R.string.history)
        }
    }
}
