/*
 * Toggles the bottom sheet based on its state at the moment of the call. A collapsed sheet is
 * expanded, and any other state is collapsed.
 */
package io.glide.fieldagent.module.main

import androidx.compose.material.BottomSheetScaffoldState

import kotlinx.coroutines.Job

internal class MapScreenSheetToggle(
    private val bottomSheetScaffoldState: BottomSheetScaffoldState,
    private val expandBottomSheet: () -> Job,
    private val collapseBottomSheet: () -> Job
) : () -> Unit {

    override fun invoke() {
        // isCollapsed is read on every call, so a single remembered instance stays correct as the
        // sheet moves.
        if (bottomSheetScaffoldState.bottomSheetState.isCollapsed) {
            expandBottomSheet()
        } else {
            collapseBottomSheet()
        }
    }
}
