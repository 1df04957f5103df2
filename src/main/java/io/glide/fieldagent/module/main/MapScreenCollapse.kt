/*
 * Adapts collapseBottomSheet to a () -> Unit callback by discarding the Job it returns.
 */
package io.glide.fieldagent.module.main

import kotlinx.coroutines.Job

internal class MapScreenCollapse(
    private val collapseBottomSheet: () -> Job
) : () -> Unit {

    override fun invoke() {
        collapseBottomSheet()
    }
}
