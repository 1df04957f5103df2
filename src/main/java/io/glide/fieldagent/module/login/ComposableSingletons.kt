/*
 * Holds the login screen's reusable composable content as top-level lambda values, so each caller
 * gets the same instance every time it reads one. The receiver types fit the slots they are passed
 * to: AnimatedVisibilityScope for animated content, RowScope for button content, and no receiver
 * for text field labels, placeholders and icons.
 */
package io.glide.fieldagent.module.login

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.glide.fieldagent.R
import io.glide.fieldagent.theme.blue
import io.glide.fieldagent.theme.red
import io.glide.fieldagent.util.ui.LoadingView

/**
 * The AnimatedVisibilityScope receiver lets this be passed straight as AnimatedVisibility content.
 */
internal val poweredByContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    PoweredByView()
}

internal val loadingContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    LoadingView()
}

/**
 * The RowScope receiver matches a button's content slot, and the theme's blue sets the text color.
 */
internal val retryButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(
            id = R.string.retry
        ),
        color = blue,
    )
}

/**
 * Uses the theme's red, where the retry text uses blue.
 */
internal val logOutButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(
            id = R.string.log_out
        ),
        color = red,
    )
}

/**
 * No color is given, so the text takes the surrounding content color.
 */
internal val logInButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(
            id = R.string.log_in
        )
    )
}

internal val emailLabel: @Composable () -> Unit = {
    Text(
        text = stringResource(
            id = R.string.email
        )
    )
}

/**
 * Shows the same email string as emailLabel.
 */
internal val emailPlaceholder: @Composable () -> Unit = {
    Text(
        text = stringResource(
            id = R.string.email
        )
    )
}

internal val emailIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Person,
        contentDescription = "Email icon",
    )
}

/**
 * Draws only the Cancel icon and has no click handling of its own.
 */
internal val clearEmailIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Cancel,
        contentDescription = "Clear email icon",
    )
}

internal val passwordLabel: @Composable () -> Unit = {
    Text(
        text = stringResource(
            id = R.string.password
        )
    )
}

/**
 * Shows the same password string as passwordLabel.
 */
internal val passwordPlaceholder: @Composable () -> Unit = {
    Text(
        text = stringResource(
            id = R.string.password
        )
    )
}

internal val passwordIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Lock,
        contentDescription = "Lock icon",
    )
}
