/*
 * Fixes one task to the given unlock function so it can run later as a no-argument callback.
 */
package io.glide.fieldagent.module.main

import io.glide.fieldagent.models.Task

class GeneralUnlockAction(
    private val generalUnlock: (task: Task) -> Unit,
    private val task: Task
): () -> Unit {
    override fun invoke() {
        generalUnlock(task)
    }
}
