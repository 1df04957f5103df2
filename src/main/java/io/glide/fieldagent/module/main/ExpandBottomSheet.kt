/*
 * Expands the scaffold's bottom sheet, suspending until the sheet settles, so it must be called
 * from a coroutine.
 */
package io.glide.fieldagent.module.main

import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.material.ExperimentalMaterialApi

@OptIn(ExperimentalMaterialApi::class)
internal suspend fun expandBottomSheet(bottomSheetScaffoldState: BottomSheetScaffoldState) {
    bottomSheetScaffoldState.bottomSheetState.expand()
}
