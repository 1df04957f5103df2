/*
 * Stand-in for accompanist navigation-animation's old two-argument API (its builds need a
 * navigation-compose that is not served): it hands on to navigation-compose's own animated NavHost.
 */
package com.google.accompanist.navigation.animation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable as navComposable
import androidx.navigation.compose.rememberNavController

@Composable
fun rememberAnimatedNavController(): NavHostController = rememberNavController()

/**
 * Unlike accompanist's AnimatedNavHost, this takes no content alignment, route or default
 * transition parameters.
 */
@Composable
fun AnimatedNavHost(
    navController: NavHostController,
    startDestination: String,
    modifier: Modifier = Modifier,
    builder: NavGraphBuilder.() -> Unit
) = NavHost(navController = navController, startDestination = startDestination, modifier = modifier, builder = builder)

/**
 * Accompanist's version also takes navigation arguments and deep links, but this one takes only
 * the route, the transitions and the content.
 */
fun NavGraphBuilder.composable(
    route: String,
    enterTransition: ((initial: NavBackStackEntry, target: NavBackStackEntry) -> EnterTransition?)? = null,
    exitTransition: ((initial: NavBackStackEntry, target: NavBackStackEntry) -> ExitTransition?)? = null,
    popEnterTransition: ((initial: NavBackStackEntry, target: NavBackStackEntry) -> EnterTransition?)? = null,
    popExitTransition: ((initial: NavBackStackEntry, target: NavBackStackEntry) -> ExitTransition?)? = null,
    content: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit
) = navComposable(
    route = route,
    enterTransition = enterTransition?.let { f -> { f(initialState, targetState) } },
    exitTransition = exitTransition?.let { f -> { f(initialState, targetState) } },
    popEnterTransition = popEnterTransition?.let { f -> { f(initialState, targetState) } },
    popExitTransition = popExitTransition?.let { f -> { f(initialState, targetState) } },
    content = content
)
