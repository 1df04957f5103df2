/*
 * Suspends until the given Compose drawer has finished closing.
 */
package io.glide.fieldagent.module.main

import androidx.compose.material.DrawerState
import androidx.compose.material.ExperimentalMaterialApi

@OptIn(ExperimentalMaterialApi::class)
internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
