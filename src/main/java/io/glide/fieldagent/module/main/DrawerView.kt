/*
 * Builds the navigation drawer's content in Jetpack Compose: a logo, the signed-in user's name and
 * email, two tappable rows, and the app version pinned to the bottom. The history row calls its
 * callback directly. The log-out row only raises a local flag that shows a confirmation dialog,
 * and the caller's log-out callback runs only after the user confirms there. A preview renders the
 * drawer with a sample user.
 */
package io.glide.fieldagent.module.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.AlertDialog
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import io.glide.fieldagent.BuildConfig
import io.glide.fieldagent.R
import io.glide.fieldagent.models.BackUser
import io.glide.fieldagent.theme.FieldAgentTheme

import java.util.UUID

/**
 * The caller's modifier goes to the outer column only. Every child builds its own modifier, so
 * sizing set by the caller does not reach the rows.
 */
@Composable
fun DrawerView(
    modifier: Modifier = Modifier, user: BackUser?,
    onViewHistory: () -> Unit,
    onLogOut: () -> Unit
) {
    // Held with remember rather than rememberSaveable, so it survives recomposition but goes back
    // to false when the drawer leaves composition or the activity is recreated.
    var showLogOutAlert by remember { mutableStateOf(false) }

    if (showLogOutAlert) {
        // Both callbacks clear the flag. On confirm it is cleared before onLogOut runs, so the
        // dialog closes even if the caller keeps the drawer on screen.
        LogOutAlert(
            onLogOut = {
                showLogOutAlert = false
                onLogOut()
            },
            onDismiss = {
                showLogOutAlert = false
            }
        )
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The padding comes after size, so the 48 and 24 dp insets are taken from inside the 200
        // dp box. That leaves the picture 200 wide and 200 - 72 = 128 dp tall, rather than adding
        // space around it.
        Image(
            painter = painterResource(id = R.drawable.ic_logo_field_agent),
            contentDescription = "App logo",
            modifier = Modifier
                .size(size = LOGO_SIZE)
                .padding(top = 48.dp, bottom = 24.dp)
        )

        // With a null user, the name and email are skipped and only the 8 dp spacer separates the
        // logo from the first divider.
        if (user != null) {
            Text(
                text = user.fullName,
                style = MaterialTheme.typography.h5
            )

            Text(
                text = user.email,
                style = MaterialTheme.typography.subtitle1
            )
        }

        Spacer(modifier = Modifier.height(8.dp))
        Divider()

        TextButton(
            onClick = {
                onViewHistory()
            }
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1F) gives the label column all the row width the arrow icon does not use,
                // which pushes the icon to the right edge.
                Column(modifier = Modifier.weight(1F), verticalArrangement = spacedBy(8.dp)) {
                    Text(
                        text = stringResource(id = R.string.view_history),
                        style = MaterialTheme.typography.h2,
                        color = MaterialTheme.colors.onSurface
                    )
                }

                Icon(
                    modifier = Modifier.padding(start = 4.dp),
                    imageVector = Icons.Filled.KeyboardArrowRight, contentDescription = stringResource(
                        id = R.string.view_history
                    )
                )
            }
        }

        // This divider starts 24 dp in, so the line between the two rows is shorter than the
        // full-width dividers around them.
        Divider(modifier = Modifier.padding(start = 24.dp))

        TextButton(
            onClick = {
                showLogOutAlert = true
            }
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1F), verticalArrangement = spacedBy(8.dp)) {
                    Text(
                        text = stringResource(id = R.string.logout),
                        style = MaterialTheme.typography.h2,
                        color = MaterialTheme.colors.onSurface
                    )
                }

                Icon(
                    modifier = Modifier.padding(start = 4.dp),
                    imageVector = Icons.Filled.KeyboardArrowRight,
                    contentDescription = stringResource(
                        id = R.string.logout
                    )
                )
            }
        }

        Divider()
        // The weighted spacer takes whatever height the column has left. The version text
        // therefore sits at the bottom only when the caller gives the column a bounded height,
        // such as fillMaxHeight.
        Spacer(modifier = Modifier.weight(1F))

        // The label and version are joined by one space, so a label "Build" and a VERSION_NAME of
        // "1.2.0" would show "Build 1.2.0".
        Text(
            text = stringResource(id = R.string.version) + " " + BuildConfig.VERSION_NAME,
            modifier = Modifier.padding(bottom = 16.dp)
        )
    }
}

/**
 * onDismissRequest and the cancel button share the same callback, so tapping outside the dialog or
 * pressing back acts like cancel. Only the confirm button calls onLogOut. No title slot is passed.
 */
@Composable
fun LogOutAlert(
    modifier: Modifier = Modifier,
    onLogOut: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onLogOut
            ) {
                Text(
                    text = stringResource(id = R.string.logout)
                )
            }
        },
        modifier = modifier,
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) {
                Text(
                    text = stringResource(id = R.string.cancel)
                )
            }
        },
        text = {
            Text(
                text = stringResource(id = R.string.logout_alert_description)
            )
        }
    )
}

/**
 * The trailing lambda after the DrawerView call fills onLogOut, its last parameter, with a no-op.
 * The modifier keeps its default.
 */
@Composable
@Preview
private fun DrawerViewPreview() {
    FieldAgentTheme {
        DrawerView(
            user = BackUser(
                id = UUID.randomUUID().toString(),
                firstName = "Jane",
                lastName = "Doe",
                email = "jane.doe@mail.example",
                role = BackUser.Role.FIELD_AGENT,
                locale = "en",
                companies = emptyList()
            ),
            onViewHistory = {}
        )
        {}
    }
}

/**
 * Sets both the width and the height of the logo box, and that box includes the logo's vertical
 * padding.
 */
private val LOGO_SIZE = 200.dp
