/*
 * Calls closeDrawer and then onViewHistory in one click, without waiting on the drawer's returned
 * Job.
 */
package io.glide.fieldagent.module.main

import kotlinx.coroutines.Job

internal class MapScreenCloseDrawerAndViewHistory(
    private val closeDrawer: () -> Job,
    private val onViewHistory: () -> Unit
) : () -> Unit {

    override fun invoke() {
        closeDrawer()
        onViewHistory()
    }
}
