/*
 * Starts the sheet collapse and then the drawer opening in one call. Neither returned Job is
 * awaited.
 */
package io.glide.fieldagent.module.main

import kotlinx.coroutines.Job

internal class MapScreenCollapseAndOpenDrawer(
    private val collapseBottomSheet: () -> Job,
    private val openDrawer: () -> Job
) : () -> Unit {

    override fun invoke() {
        collapseBottomSheet()
        openDrawer()
    }
}
