/*
 * Shows MapScreen as the home route, giving it the session together with session.backUser as its
 * user, and passing the two button callbacks through.
 */
package io.glide.fieldagent.module.main

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import io.glide.fieldagent.models.Session

/**
 * The map as the home route; the drawer's log-out opens the settings sheet instead of logging out.
 */
@ExperimentalAnimationApi
@ExperimentalFoundationApi
@ExperimentalMaterialApi
@ExperimentalComposeUiApi
@Composable
fun HomeScreen(
    session: Session,
    modifier: Modifier = Modifier,
    onHistoryButtonPressed: () -> Unit,
    onSettingsButtonPressed: () -> Unit
) {
    // onLogOut is bound to onSettingsButtonPressed, so what the drawer's log-out entry leads to is
    // decided by whoever supplies that callback; history is passed on unchanged.
    MapScreen(
        modifier = modifier,
        session = session,
        user = session.backUser,
        onViewHistory = onHistoryButtonPressed,
        onLogOut = onSettingsButtonPressed
    )
}
