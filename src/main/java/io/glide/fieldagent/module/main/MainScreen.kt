/*
 * Builds the main navigation in two ways, and both functions are named MainScreen. The overload
 * that MainActivity calls uses an animated nav host that starts on the map and pushes a history
 * page over it, passing the session and the log-out callback down. The other overload shows a home
 * page under a modal bottom sheet. That sheet has its own nav host showing either history or
 * settings, and the chosen page is kept in state and set just before the sheet is toggled.
 */
package io.glide.fieldagent.module.main

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.graphics.ExperimentalAnimationGraphicsApi
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.accompanist.insets.navigationBarsPadding
import com.google.accompanist.insets.systemBarsPadding
import io.glide.fieldagent.models.Session
import kotlinx.coroutines.launch
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.composable as animatedComposable
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import io.glide.fieldagent.models.BackUser
import io.glide.fieldagent.theme.FieldAgentTheme

/**
 * Route names for the animated host. Each entry's name, Map or History, is the route string on
 * both the declaring side and the navigating side.
 */
enum class MainScreen {
    Map,
    History
}

/**
 * Sheet-based layout: the home page sits under a ModalBottomSheetLayout, and the history and
 * settings buttons pick which page the sheet shows before opening it.
 */
@ExperimentalAnimationApi
@ExperimentalFoundationApi
@ExperimentalComposeUiApi
@ExperimentalAnimationGraphicsApi
@ExperimentalMaterialApi
@Composable
fun MainScreen(onLogOutButtonPressed: () -> Unit, session: Session) {

    /* Navigation models and handlers */
    val navController = rememberNavController()
    // The sheet's pages have a host and back stack of their own.
    val sheetNavController = rememberNavController()
    val scope = rememberCoroutineScope()
    // The sheet starts hidden, so the first toggle shows it.
    val bottomSheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Hidden)
    // Flips the sheet based on its current visibility. hide and show are suspending animations, so
    // each runs in the composition-bound scope rather than directly in the click handler.
    val toggleBottomSheet = {
        if (bottomSheetState.isVisible) {
            scope.launch { bottomSheetState.hide() }
        } else {
            scope.launch { bottomSheetState.show() }
        }
    }
    // Starts as History. Its value is read as the sheet host's start destination, so the buttons
    // below set it before toggling.
    var sheetScreen by remember { mutableStateOf(Screen.History) }

    // The sheet's host is fixed at 500 dp tall, the scrim darkens the page behind by half, and
    // only the top corners are rounded.
    ModalBottomSheetLayout(
        sheetContent = {
            NavHost(
                modifier = Modifier
                    .height(500.dp)
                    .fillMaxWidth(),
                navController = sheetNavController,
                startDestination = sheetScreen.toString()
            ) {
                composable(route = Screen.History.toString()) {
                    // The trailing lambda is HistoryScreen's onBackPressed. The sheet is visible
                    // while history shows, so toggling here hides it.
                    HistoryScreen(modifier = Modifier.navigationBarsPadding(), session = session) {
                        toggleBottomSheet()
                    }
                }
                composable(route = Screen.Settings.toString()) {
                    // The log-out callback is passed positionally to SettingsScreen.
                    SettingsScreen(modifier = Modifier.navigationBarsPadding(), onLogOutButtonPressed)
                }
            }
        },
        sheetState = bottomSheetState,
        scrimColor = Color.Black.copy(alpha = .5f),
        sheetBackgroundColor = Color.White.copy(alpha = 1f),
        sheetShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
    ) {
        // The outer host declares only the home route, and nothing here navigates it, so all page
        // switching happens inside the sheet.
        NavHost(navController = navController, startDestination = Screen.Home.toString()) {
            composable(route = Screen.Home.toString()) {
                // The two button callbacks differ only in which page they select before toggling.
                // Pressing either one while the sheet is open hides it instead.
                HomeScreen(
                    session = session,
                    modifier = Modifier.systemBarsPadding(),
                    onHistoryButtonPressed = {
                        sheetScreen = Screen.History
                        toggleBottomSheet()
                    },
                    onSettingsButtonPressed = {
                        sheetScreen = Screen.Settings
                        toggleBottomSheet()
                    }
                )
            }
        }
    }
}

/**
 * Animated variant used by MainActivity. user and session are handed to the map page, and onLogOut
 * is passed through unchanged.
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
    // MainActivity already wraps this in FieldAgentTheme, so the theme is applied twice, with the
    // inner one taking effect.
    FieldAgentTheme {
        // AnimatedNavHost needs the controller from rememberAnimatedNavController, which registers
        // the navigator that animatedComposable routes use.
        val navController = rememberAnimatedNavController()
        AnimatedNavHost(
            navController = navController,
            startDestination = MainScreen.Map.name,
            modifier = modifier,
        ) {
            // Map sets no transitions of its own, so the host's defaults apply whenever it enters
            // or leaves.
            animatedComposable(
                route = MainScreen.Map.name
            ) {
                // onViewHistory pushes History on top of Map, which runs History's enterTransition
                // from the right.
                MapScreen(
                    session = session,
                    user = user,
                    onViewHistory = {
                        navController.navigate(MainScreen.History.name)
                    },
                    onLogOut = onLogOut
                )
            }
            // Each History transition is custom only when the other end is Map; otherwise it
            // returns null and the default applies. Offsets are fixed at 1000 pixels rather than
            // the screen width, and every slide lasts 700 ms. Entering slides in from the right
            // and leaving slides out to the right, while popping back onto History slides in from
            // the left. onBackPressed pushes a new Map entry instead of popping, so exitTransition runs
            // rather than popExitTransition, and each round trip adds two entries to the back
            // stack.
            animatedComposable(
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
                        session = session,
                        onBackPressed = {
                            navController.navigate(MainScreen.Map.name)
                        }
                    )
                }
            )
        }
    }
}
