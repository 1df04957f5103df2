package io.glide.fieldagent.module.main

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier

import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.composable
import com.google.accompanist.navigation.animation.rememberAnimatedNavController

import io.glide.fieldagent.models.BackUser
import io.glide.fieldagent.models.Session
import io.glide.fieldagent.theme.FieldAgentTheme

/**
 * Every caller of MainScreen must opt in to these same experimental APIs.
 */
@ExperimentalAnimationApi
@ExperimentalFoundationApi
@ExperimentalMaterialApi
@ExperimentalComposeUiApi
@Composable
fun MainScreen(
    modifier: Modifier = Modifier,
    user: BackUser?,
    session: Session,
    onLogOut: () -> Unit
) {
    FieldAgentTheme {
        // Remembered so the back stack survives recomposition.
        val navController = rememberAnimatedNavController()
        AnimatedNavHost(
            navController = navController,
            startDestination = MainScreen.Map.name,
            modifier = modifier,
        ) {
            // Map sets no transitions of its own, so the host's defaults apply to it.
            composable(
                route = MainScreen.Map.name
            ) {
                MapScreen(
                    session = session,
                    user = user,
                    onOpenHistory = {
                        navController.navigate(MainScreen.History.name)
                    },
                    onLogOut = onLogOut
                )
            }
            // Each History transition is custom only when the other end is Map; otherwise it
            // returns null and the default applies. Offsets are fixed at 1000 pixels rather than
            // the screen width, and every slide lasts 700 ms. Entering slides in from the right
            // and leaving slides out to the right, while popping back onto History slides in from
            // the left. onBack pushes a new Map entry instead of popping, so exitTransition runs
            // rather than popExitTransition, and each round trip adds two entries to the back
            // stack.
            composable(
                route = MainScreen.History.name,
                enterTransition = { initial, _ ->
                    if (initial.destination.route == MainScreen.Map.name)
                        slideInHorizontally(
                            initialOffsetX = { 1000 },
                            animationSpec = tween(
                                durationMillis = 700,
                            )
                        ) else null
                },
                exitTransition = { _, target ->
                    if (target.destination.route == MainScreen.Map.name)
                        slideOutHorizontally(
                            targetOffsetX = { 1000 },
                            animationSpec = tween(
                                durationMillis = 700,
                            )
                        ) else null
                },
                popEnterTransition = { initial, _ ->
                    if (initial.destination.route == MainScreen.Map.name)
                        slideInHorizontally(
                            initialOffsetX = { -1000 },
                            animationSpec = tween(
                                durationMillis = 700,
                            )
                        ) else null
                },
                popExitTransition = { _, target ->
                    if (target.destination.route == MainScreen.Map.name)
                        slideOutHorizontally(
                            targetOffsetX = { 1000 },
                            animationSpec = tween(
                                durationMillis = 700,
                            )
                        ) else null
                },
                content = {
                    HistoryScreen(
                        onBack = {
                            navController.navigate(MainScreen.Map.name)
                        }
                    )
                }
            )
        }
    }
}
