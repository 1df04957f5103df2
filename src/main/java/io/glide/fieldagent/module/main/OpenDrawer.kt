/*
 * Suspends until the given Compose drawer has finished opening.
 */
package io.glide.fieldagent.module.main

import androidx.compose.material.DrawerState
import androidx.compose.material.ExperimentalMaterialApi

@OptIn(ExperimentalMaterialApi::class)
internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
