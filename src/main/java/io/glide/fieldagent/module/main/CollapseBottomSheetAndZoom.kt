/*
 * Combines collapsing the bottom sheet with requesting a zoom to the current position in one
 * no-argument callback.
 */
package io.glide.fieldagent.module.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class CollapseBottomSheetAndZoom(
    private val collapseBottomSheet: () -> Job,
    private val shouldZoomToCurrentPosition: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The returned Job is not awaited, so the zoom flag is set while the collapse may still be
        // running.
        collapseBottomSheet()
        shouldZoomToCurrentPosition.value = true
    }
}
