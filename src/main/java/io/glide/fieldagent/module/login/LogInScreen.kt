/*
 * Draws a Compose login screen that shows either a credentials form or an auto-login progress
 * view, depending on flags from the caller. The caller owns all login state: it passes the two
 * progress flags, the last used email and any error, and gets back callbacks. This code keeps only
 * the field text, the password visibility and a flag for hiding the keyboard. Manual errors appear
 * as a snackbar and automatic ones as a retry or log-out dialog, and both paths end in
 * onHandleError so the caller can clear the error. A submit from the Go key or the button passes
 * through CredentialsView into LogInScreen's wrapper, which cleans up the UI before it forwards
 * the credentials.
 */
package io.glide.fieldagent.module.login

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import io.glide.fieldagent.R

/**
 * Stateless toward the caller: each flag or error change recomposes the screen, and the screen
 * reports back only through the callbacks. isAutoLoggingIn swaps the form for PoweredByView, and
 * isManuallyLoggingIn only adds a small spinner.
 */
@ExperimentalAnimationApi
@ExperimentalComposeUiApi
@Composable
fun LogInScreen(
    modifier: Modifier = Modifier,
    isAutoLoggingIn: Boolean,
    isManuallyLoggingIn: Boolean,
    lastUsedEmail: String?,
    error: LogInError?,
    onHandleError: () -> Unit,
    onRetry: () -> Unit,
    onLogOut: () -> Unit,
    onLogIn: (email: String, password: String) -> Unit,
) {
    // The animated value is read by both the system bars and the Box background, so both fade
    // together when the theme's surface color changes. setSystemBarsColor runs on every
    // recomposition with the current frame's color.
    val color = animateColorAsState(MaterialTheme.colors.surface)
    rememberSystemUiController().setSystemBarsColor(color = color.value)
    val scaffoldState = rememberScaffoldState()

    // Click handlers only set this flag; the keyboard itself is hidden during composition,
    // below 'when (error)'.
    val shouldHideKeyboard = remember { mutableStateOf(false) }

    // A Manual error waits until showSnackbar returns, which happens when the snackbar is
    // dismissed or times out, and only then calls onHandleError. If the error changes or goes away
    // first, the keyed effect is cancelled and that onHandleError call never happens. An Automatic
    // error keeps the dialog on screen until the caller clears it.
    when (error) {
        is LogInError.Manual -> LaunchedEffect(error) {
            scaffoldState.snackbarHostState.showSnackbar(error.message)
            onHandleError()
        }
        is LogInError.Automatic -> AutomaticLogInErrorAlert(
            error = error,
            onRetry = onRetry,
            onHandleError = onHandleError,
            onLogOut = onLogOut
        )
        else -> {}
    }

    // Hiding happens during composition, and resetting the flag here schedules one more
    // recomposition with the flag false. If no keyboard controller is available, nothing is hidden
    // but the flag is still reset.
    if (shouldHideKeyboard.value) {
        LocalSoftwareKeyboardController.current?.hide()
        shouldHideKeyboard.value = false
    }

    Scaffold(scaffoldState = scaffoldState) {
        val interactionSource = remember { MutableInteractionSource() }
        // Tapping any empty area of the screen hides the keyboard. The null indication and a
        // private interaction source keep the tap from drawing a ripple.
        val boxModifier = modifier
            .fillMaxSize()
            .background(color = color.value)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { shouldHideKeyboard.value = true }
            )
        Box(modifier = boxModifier, contentAlignment = Alignment.TopStart) {
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // While the form is shown, the 48 dp bottom padding separates the logo from the
                // fields. During auto-login the padding drops to 0 so the logo is centred alone.
                Image(
                    painter = painterResource(id = R.drawable.ic_logo_field_agent),
                    contentDescription = "App logo",
                    modifier = Modifier
                        .size(200.dp)
                        .padding(bottom = if (isAutoLoggingIn) 0.dp else 48.dp)
                )
                // When the form leaves the screen, AnimatedVisibility removes it from composition
                // after the exit animation. Its remembered field text is therefore lost, and when
                // it comes back the email starts again from lastUsedEmail and the password is
                // empty.
                AnimatedVisibility(visible = !isAutoLoggingIn) {
                    // Dismissing the current snackbar first keeps an earlier error from staying
                    // visible over the new attempt, and the keyboard is hidden before onLogIn
                    // runs.
                    CredentialsView(
                        lastUsedEmail = lastUsedEmail,
                        onLogIn = { email, password ->
                            scaffoldState.snackbarHostState.currentSnackbarData?.dismiss()
                            shouldHideKeyboard.value = true
                            onLogIn(email, password)
                        }
                    )
                }
            }
            // PoweredByView's weighted spacer pushes its indicator and text toward the bottom of
            // the Box, below the centred logo.
            AnimatedVisibility(visible = isAutoLoggingIn) {
                PoweredByView()
            }
            AnimatedVisibility(
                visible = isManuallyLoggingIn,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Only shown during a manual login, in the Box's top-start corner, and faded in
                // and out.
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp)
                )
            }
        }
    }
}

@Composable
private fun AutomaticLogInErrorAlert(
    modifier: Modifier = Modifier,
    error: LogInError,
    onRetry: () -> Unit,
    onHandleError: () -> Unit,
    onLogOut: () -> Unit,
) {
    // Every way out of the dialog runs its action and then onHandleError. Dismissing the dialog
    // from outside, for example with the back key or a tap outside it, counts as Retry.
    AlertDialog(
        onDismissRequest = {
            onRetry()
            onHandleError()
        },
        modifier = modifier,
        buttons = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Divider(
                    modifier = Modifier.padding(4.dp),
                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.2f)
                )
                TextButton(onClick = {
                    onRetry()
                    onHandleError()
                }) {
                    Text(text = stringResource(id = R.string.main_activity_screen_log_in_error_retry).uppercase())
                }
                Divider(
                    modifier = Modifier.padding(4.dp),
                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.2f)
                )
                TextButton(onClick = {
                    onLogOut()
                    onHandleError()
                }) {
                    Text(text = stringResource(id = R.string.main_activity_screen_log_in_error_log_out).uppercase())
                }
                Spacer(modifier = Modifier.padding(bottom = 4.dp))
            }
        },
        text = { Text(text = error.message) }
    )
}

@Composable
internal fun CredentialsView(
    modifier: Modifier = Modifier,
    lastUsedEmail: String?,
    onLogIn: (email: String, password: String) -> Unit,
) {
    // remember has no key, so lastUsedEmail is read only when this view first enters composition,
    // and later changes to it do not update the field. A null value becomes an empty field.
    val email = remember { mutableStateOf(TextFieldValue(lastUsedEmail ?: "")) }
    val password = remember { mutableStateOf(TextFieldValue("")) }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        EmailTextField(
            modifier = modifier.fillMaxWidth(),
            value = email.value,
            onValueChange = { email.value = it },
            onClear = { email.value = TextFieldValue("") }
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The Go key uses the same check as the button's enabled flag. The email must contain a
        // non-whitespace character, while the password only has to be non-empty. For example, an
        // email of "  " blocks login, but a password of " " allows it.
        PasswordTextField(
            modifier = Modifier.fillMaxWidth(),
            value = password.value,
            onValueChange = { password.value = it },
            onGo = { if (email.value.text.isNotBlank() && password.value.text.isNotEmpty()) onLogIn(email.value.text, password.value.text) }
        )
        Spacer(modifier = Modifier.height(32.dp))
        // enabled is recomputed on each recomposition, so it follows every keystroke in either
        // field.
        Button(
            onClick = { onLogIn(email.value.text, password.value.text) },
            modifier = Modifier.fillMaxWidth(),
            enabled = email.value.text.isNotBlank() && password.value.text.isNotEmpty()
        ) {
            Text(text = stringResource(id = R.string.log_in_screen_button_log_in))
        }
    }
}

@Composable
private fun EmailTextField(
    modifier: Modifier = Modifier,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onClear: () -> Unit
) {
    // Stateless: the caller holds the value and applies each edit through onValueChange. The clear
    // button replaces the value with an empty TextFieldValue, which also resets the selection.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(text = stringResource(id = R.string.log_in_screen_email_title)) },
        placeholder = { Text(text = stringResource(id = R.string.log_in_screen_email_placeholder)) },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = stringResource(R.string.log_in_screen_email_leading_icon_content_description)
            )
        },
        trailingIcon = {
            IconButton(onClick = { onClear() }) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(id = R.string.log_in_screen_email_trailing_icon_content_description)
                )
            }
        },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrect = false,
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next
        ),
        singleLine = true
    )
}

@Composable
private fun PasswordTextField(
    modifier: Modifier = Modifier,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onGo: () -> Unit
) {
    // Local to this field and starts hidden each time the field enters composition.
    val passwordHidden = remember { mutableStateOf(true) }
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(text = stringResource(id = R.string.log_in_screen_password_title)) },
        placeholder = { Text(text = stringResource(id = R.string.log_in_screen_password_placeholder)) },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = stringResource(R.string.log_in_screen_password_leading_icon_content_description)
            )
        },
        trailingIcon = {
            IconButton(onClick = { passwordHidden.value = !passwordHidden.value }) {
                // The icon shows what a tap will do: Visibility while the text is masked,
                // VisibilityOff while it is shown.
                Icon(
                    imageVector = if (passwordHidden.value) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                    contentDescription = null
                )
            }
        },
        visualTransformation = if (passwordHidden.value) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrect = false,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Go
        ),
        // The Go key logs in as the button does.
        keyboardActions = KeyboardActions(onGo = { onGo() }),
        singleLine = true
    )
}

@Composable
internal fun PoweredByView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // White becomes the default color for the two texts, while the indicator sets its color to
        // the theme's secondary color explicitly.
        CompositionLocalProvider(LocalContentColor provides Color.White) {
            // The weighted spacer takes the free height inside the Column, so the indicator and
            // texts sit at the bottom above the 24 dp padding.
            Spacer(modifier = Modifier.weight(1f))
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colors.secondary,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.powered_by),
                fontSize = MaterialTheme.typography.subtitle2.fontSize
            )
            // A fixed literal, not a string resource, so it is not localised like the "powered by"
            // line above it.
            Text(
                text = "vendor.example",
                fontSize = MaterialTheme.typography.subtitle2.fontSize,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
