/*
 * Fixes one task to the given lock function so it can run later as a no-argument callback.
 */
package io.glide.fieldagent.module.main

import io.glide.fieldagent.models.Task

class GeneralLockAction(
    private val generalLock: (task: Task) -> Unit,
    private val task: Task
): () -> Unit {
    override fun invoke() {
        generalLock(task)
    }
}
