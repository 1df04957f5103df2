/*
 * Renders a compact summary of a field task: a vehicle photo on the left and, beside it, the
 * vehicle name, a row of badges and a row of vehicle properties. TaskCompactView is the entry
 * point; it sizes the photo from the width it is given, then hands the task to
 * RegistrationNumberAndTaskTypeView and the vehicle to VehiclePropertiesView. Both badges take
 * their colour from task.status.color, so an outlined pill and a filled pill share one status
 * tint. Each property is drawn by PropertyView as a gray icon plus caption. No state is held;
 * everything is read from the Task on each composition.
 */
package io.glide.fieldagent.module.main

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.LocalImageLoader
import coil.compose.rememberImagePainter
import io.glide.fieldagent.R
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.models.Vehicle
import io.glide.fieldagent.theme.FieldAgentTheme

@Composable
fun TaskCompactView(
    modifier: Modifier = Modifier,
    task: Task
) {
    // BoxWithConstraints exposes maxWidth so the photo can scale with the space the caller gives
    // it; e.g. 400dp wide gives a 100dp photo, 600dp wide gives 150dp, which is then held to
    // 128dp.
    BoxWithConstraints(modifier = modifier) {
        // Image is at most a quarter of the available width, capped at 128dp
        val imageSize = 128.dp.coerceAtMost(maxWidth / 4)

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Coil loads the picture URL through the image loader supplied by the composition and
            // fades it in over 500 ms. FillWidth scales the photo so its width matches the square,
            // whatever its aspect ratio.
            Image(
                painter = rememberImagePainter(
                    data = task.vehicle.pictureUrl,
                    imageLoader = LocalImageLoader.current,
                    builder = {
                        crossfade(500)
                    }
                ),
                contentDescription = "Vehicle photo",
                modifier = Modifier.size(imageSize),
                contentScale = ContentScale.FillWidth
            )

            Spacer(modifier = Modifier.width(8.dp))

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = task.vehicle.name,
                    style = MaterialTheme.typography.h6
                )

                Spacer(modifier = Modifier.height(8.dp))

                RegistrationNumberAndTaskTypeView(task = task)

                Spacer(modifier = Modifier.height(8.dp))

                VehiclePropertiesView(vehicle = task.vehicle)
            }
        }
    }
}

/**
 * Two pills side by side: the registration number outlined in the status colour, and the task type
 * filled with it.
 */
@Composable
private fun RegistrationNumberAndTaskTypeView(
    modifier: Modifier = Modifier,
    task: Task
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The border is applied before the padding, so the padding sits inside the outline and the
        // text is inset from the pill edge; swapping them would draw the border tight around the
        // text.
        Text(
            text = task.vehicle.registrationNumber,
            modifier = Modifier
                .border(1.dp, color = task.status.color, shape = RoundedCornerShape(50.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = task.status.color,
            style = MaterialTheme.typography.body2
        )

        Spacer(modifier = Modifier.width(8.dp))

        // The filled pill uses white icon and text so they stay readable on the status-colour
        // background.
        Row(
            modifier = Modifier
                .background(color = task.status.color, shape = RoundedCornerShape(50.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative, so contentDescription is null; the type description beside
            // it carries the meaning.
            Image(
                painter = painterResource(id = task.type.getResId()),
                contentDescription = null,
                modifier = Modifier.width(16.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )

            Spacer(modifier = Modifier.width(2.dp))

            Text(
                text = task.type.description(LocalContext.current),
                color = Color.White,
                style = MaterialTheme.typography.body2
            )
        }

        // The weighted spacer takes up whatever width is left after the two pills, keeping them
        // packed at the start.
        Spacer(modifier = Modifier.weight(1f))
    }
}

@Composable
fun VehiclePropertiesView(
    modifier: Modifier = Modifier,
    vehicle: Vehicle
) {
    // The Context is read once during composition because both description() calls below need one.
    val context = LocalContext.current

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Seat count is shown as its plain number, next to a fixed seat icon.
        PropertyView(iconResId = R.drawable.ic_seat, text = vehicle.seats.toString())

        Spacer(modifier = Modifier.width(6.dp))

        PropertyView(
            iconResId = vehicle.transmissionType.getResId(),
            text = vehicle.transmissionType.description(context)
        )

        Spacer(modifier = Modifier.width(6.dp))

        // The fuel icon comes from the resId property, while the transmission icon comes from
        // getResId().
        PropertyView(
            iconResId = vehicle.fuelType.resId,
            text = vehicle.fuelType.description(context)
        )

        Spacer(modifier = Modifier.width(6.dp))

        PropertyView(iconResId = R.drawable.ic_color_palette, text = vehicle.color)

        // Absorbs the leftover width so the four properties stay grouped at the start of the row.
        Spacer(modifier = Modifier.weight(1f))
    }
}

/**
 * A 10dp icon and caption-sized text, both gray, so properties read as secondary to the name and
 * badges.
 */
@Composable
private fun PropertyView(
    modifier: Modifier = Modifier,
    @DrawableRes iconResId: Int,
    text: String
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = iconResId),
            contentDescription = null,
            modifier = Modifier.width(10.dp),
            colorFilter = ColorFilter.tint(Color.Gray)
        )

        Spacer(modifier = Modifier.width(2.dp))

        Text(
            text = text,
            color = Color.Gray,
            style = MaterialTheme.typography.caption
        )
    }
}

/**
 * Wraps the view in FieldAgentTheme so MaterialTheme typography resolves to the app's styles,
 * using the cleaningToDo sample task.
 */
@Preview(showBackground = true)
@Composable
private fun TaskCompactViewPreview() {
    FieldAgentTheme {
        TaskCompactView(task = Task.cleaningToDo)
    }
}
