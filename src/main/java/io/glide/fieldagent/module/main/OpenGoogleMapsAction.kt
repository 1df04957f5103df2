/*
 * Captures a context and a task so that openGoogleMaps can run later as a no-argument callback.
 */
package io.glide.fieldagent.module.main

import android.content.Context
import io.glide.fieldagent.models.Task

class OpenGoogleMapsAction(
    private val context: Context,
    private val task: Task
) : () -> Unit {
    override fun invoke() {
        openGoogleMaps(context, task)
    }
}
