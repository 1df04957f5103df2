/*
 * Renders one task as an elevated card with 32dp rounded corners, using Jetpack Compose. TaskView
 * stacks these parts from top to bottom: a vehicle photo with a task-type badge, the vehicle name,
 * a plate and fuel row, the parking name, a vehicle properties row and a row of action buttons. No
 * part holds state. Everything is read from the Task passed in, and each button only calls one of
 * the five callbacks the caller supplies. The task status sets the accent color of the badges and
 * pills and decides which action buttons appear. Two previews render the card from sample tasks
 * and vehicles.
 */
package io.glide.fieldagent.module.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.rememberImagePainter
import io.glide.fieldagent.R
import io.glide.fieldagent.models.Coordinates
import io.glide.fieldagent.models.FuelLevel
import io.glide.fieldagent.models.FuelType
import io.glide.fieldagent.models.Parking
import io.glide.fieldagent.models.TaskStatus
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.models.TaskType
import io.glide.fieldagent.models.Vehicle
import io.glide.fieldagent.theme.FieldAgentTheme
import io.glide.fieldagent.theme.gray20

/**
 * The modifier applies only to the outer Surface, and the five callbacks pass unchanged to
 * ActionsView. Because nothing is remembered here, the card reflects a new Task only when the
 * caller recomposes with it.
 */
@Composable
fun TaskView(
    modifier: Modifier = Modifier,
    task: Task,
    onRoute: () -> Unit,
    onStart: () -> Unit,
    onFinish: () -> Unit,
    onLock: () -> Unit,
    onUnlock: () -> Unit,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(32.dp),
        elevation = 8.dp,
    ) {
        Column {
            // The photo area has a fixed height of 144dp, so the layout below it does not shift
            // while the image loads.
            PhotoAndTaskTypeView(Modifier.height(144.dp), task = task)
            Spacer(Modifier.height(8.dp))

            Text(
                modifier = Modifier.padding(horizontal = 16.dp),
                text = task.vehicle.name,
                style = MaterialTheme.typography.h6,
            )
            Spacer(Modifier.height(8.dp))

            FuelLevelAndPlateNumberView(Modifier.padding(horizontal = 16.dp), task = task)
            Spacer(Modifier.height(8.dp))

            Text(
                modifier = Modifier.padding(horizontal = 16.dp),
                text = task.vehicle.parking.name
            )
            Spacer(Modifier.height(8.dp))

            // The vehicle is passed on its own, so the properties row sees only vehicle data and
            // not the task status or type.
            VehiclePropertiesView(Modifier.padding(horizontal = 16.dp), vehicle = task.vehicle)
            Spacer(Modifier.height(8.dp))

            ActionsView(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp),
                task = task,
                onRoute = onRoute,
                onStart = onStart,
                onFinish = onFinish,
                onLock = onLock,
                onUnlock = onUnlock,
            )
        }
    }
}

@Composable
private fun PhotoAndTaskTypeView(modifier: Modifier = Modifier, task: Task) {
    // BottomEnd alignment puts the badge Row at the lower right corner of the photo area, drawn on
    // top of the image because it comes later in the Box.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.BottomEnd) {
        // Coil loads the picture asynchronously, keyed on pictureUrl, and fades it in over 500 ms
        // once it arrives. The 16dp bottom padding on the image leaves a strip the badge can
        // overlap.
        val painter = rememberImagePainter(data = task.vehicle.pictureUrl) {
            crossfade(500)
        }
        Image(
            painter = painter,
            contentDescription = "Vehicle photo",
            contentScale = ContentScale.FillWidth,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
        )
        // The trailing 16dp Spacer in this outer Row keeps the badge pill 16dp away from the right
        // edge instead of touching it.
        Row {
            Row(
                modifier = Modifier
                    .background(task.status.color, RoundedCornerShape(50.dp))
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon comes from the task type and is tinted white so it stays readable on
                // the pill, which is filled with the status color.
                Image(
                    painter = painterResource(id = task.type.getResId()),
                    modifier = Modifier.width(16.dp),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(Color.White),
                )
                Spacer(Modifier.width(8.dp))
                // LocalContext.current is read here because description needs a Context to resolve
                // the type's text.
                Text(
                    text = task.type.description(LocalContext.current),
                    color = Color.White,
                    style = MaterialTheme.typography.body2
                )
            }
            Spacer(Modifier.width(16.dp))
        }
    }
}

@Composable
private fun FuelLevelAndPlateNumberView(modifier: Modifier = Modifier, task: Task) {
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        // The plate is shown as white text on a pill filled with the status color, the same look
        // as the type badge.
        Text(
            text = task.vehicle.registrationNumber,
            modifier = Modifier
                .background(task.status.color, RoundedCornerShape(50.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.body2,
            color = Color.White
        )
        // The fuel pill and the Spacer before it appear only when fuelLevel is non-null. Keeping
        // the Spacer inside the let avoids a stray 8dp gap when there is no fuel data.
        task.vehicle.fuelLevel?.let { fuelLevel ->
            Spacer(Modifier.width(8.dp))
            Row(
                modifier = Modifier
                    .border(1.dp, task.status.color, RoundedCornerShape(50.dp))
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Unlike the filled plate pill, this pill is only outlined, so its fuel-type icon
                // and text take the status color instead of white.
                Image(
                    painter = painterResource(id = task.vehicle.fuelType.resId),
                    modifier = Modifier.width(16.dp),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(task.status.color),
                )
                Spacer(Modifier.width(8.dp))
                // The percentage is appended with a literal percent sign, so a percentage of 63
                // shows as 63%.
                Text(
                    text = "${fuelLevel.percentage}%",
                    color = task.status.color,
                    style = MaterialTheme.typography.body2,
                )
            }
        }
        // The weighted Spacer takes the rest of the row's width, which keeps both pills at the
        // start of the row.
        Spacer(Modifier.weight(1.0f))
    }
}

/**
 * ActionButton is a tile with an icon above a caption. Disabling it dims the tile and blocks
 * clicks, but the tile keeps its place and width in the row.
 */
@Composable
private fun ActionButton(
    modifier: Modifier = Modifier,
    imageVector: ImageVector,
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // One color is shared by the icon tint and the label, so a disabled tile drops both to 30%
    // alpha at once.
    val contentColor = MaterialTheme.colors.onSurface.copy(alpha = if (enabled) 1f else 0.30f)
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(gray20)
            .clickable(enabled = enabled, onClick = { onClick() })
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            imageVector = imageVector,
            contentDescription = null,
            colorFilter = ColorFilter.tint(contentColor),
        )
        Text(
            text = text,
            color = contentColor,
            style = MaterialTheme.typography.caption,
        )
    }
}

@Composable
private fun ActionsView(
    modifier: Modifier = Modifier,
    task: Task,
    onRoute: () -> Unit,
    onStart: () -> Unit,
    onFinish: () -> Unit,
    onLock: () -> Unit,
    onUnlock: () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Route is always shown, but it is enabled only when the task itself has coordinates.
        // Without them the tile is dimmed and onRoute is never called.
        ActionButton(
            modifier = Modifier.weight(1f),
            imageVector = Icons.Outlined.Map,
            text = stringResource(R.string.route),
            enabled = task.coordinates != null,
            onClick = onRoute,
        )
        Spacer(Modifier.width(8.dp))

        // The status picks the remaining buttons. WAITING_FOR_FIELD_AGENT adds Start, IN_PROGRESS
        // adds Finish, Lock and Unlock, and any other status leaves Route alone. Every tile has
        // weight 1f, so the width minus the 8dp spacers is split evenly: Route takes all of it
        // alone, half with Start, and a quarter each with four tiles.
        when (task.status) {
            TaskStatus.WAITING_FOR_FIELD_AGENT -> ActionButton(
                modifier = Modifier.weight(1f),
                imageVector = Icons.Outlined.PlayArrow,
                text = stringResource(R.string.start),
                onClick = onStart,
            )
            TaskStatus.IN_PROGRESS -> {
                ActionButton(
                    modifier = Modifier.weight(1f),
                    imageVector = Icons.Outlined.Flag,
                    text = stringResource(R.string.finish),
                    onClick = onFinish,
                )
                Spacer(Modifier.width(8.dp))
                ActionButton(
                    modifier = Modifier.weight(1f),
                    imageVector = Icons.Outlined.Lock,
                    text = stringResource(R.string.lock),
                    onClick = onLock,
                )
                Spacer(Modifier.width(8.dp))
                ActionButton(
                    modifier = Modifier.weight(1f),
                    imageVector = Icons.Outlined.LockOpen,
                    text = stringResource(R.string.unlock),
                    onClick = onUnlock,
                )
            }
            else -> {}
        }
    }
}

/**
 * Preview with a petrol vehicle at 63% fuel, built from the cleaningToDo sample task.
 */
@Composable
@Preview
private fun TaskTodoPreview() {
    FieldAgentTheme {
        TaskView(
            task = Task.cleaningToDo.copy(
                vehicle = Vehicle.zoe.copy(
                    registrationNumber = "AB 687 LBP",
                    fuelType = FuelType.PETROL,
                    fuelLevel = FuelLevel(63, null),
                    coordinates = Coordinates(44.0, 14.0 )
                ),
            ),
            onRoute = {},
            onStart = {},
            onFinish = {},
            onLock = {},
            onUnlock = {}
        )
    }
}

/**
 * Preview with an electric vehicle at 88% fuel and no vehicle coordinates, built from the
 * chargingInProgress sample task.
 */
@Composable
@Preview
private fun TaskInProgressPreview() {
    FieldAgentTheme {
        TaskView(
            task = Task.chargingInProgress.copy(
                vehicle = Vehicle.zoe.copy(
                    registrationNumber = "OL 663 77",
                    fuelType = FuelType.ELECTRIC,
                    fuelLevel = FuelLevel(88, null),
                    coordinates = null,
                ),
            ),
            onRoute = {},
            onStart = {},
            onFinish = {},
            onLock = {},
            onUnlock = {}
        )
    }
}
