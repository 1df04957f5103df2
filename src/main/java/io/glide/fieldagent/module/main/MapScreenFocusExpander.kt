/*
 * Focus listener that expands the bottom sheet whenever an event reports hasFocus. An event
 * without focus does nothing.
 */
package io.glide.fieldagent.module.main

import androidx.compose.ui.focus.FocusState

import kotlinx.coroutines.Job

internal class MapScreenFocusExpander(
    private val expandBottomSheet: () -> Job
) : (FocusState) -> Unit {

    override fun invoke(it: FocusState) {
        if (it.hasFocus) {
            expandBottomSheet()
        }
    }
}
