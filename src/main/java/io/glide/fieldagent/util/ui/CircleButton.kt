/*
 * Draws a clickable circular button with a centered, tinted icon, white on black by default. The
 * caller supplies the diameter, the icon, its accessibility description and the click handler.
 */
package io.glide.fieldagent.util.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

@Composable
fun CircleButton(
    size: Dp,
    backgroundColor: Color = Color.Black,
    imageVector: ImageVector,
    imageTint: Color = Color.White,
    contentDescription: String?,
    onClick: () -> Unit
) {
    // Clip comes before background and clickable, so both the fill and the press ripple are
    // confined to the circle rather than the square bounds.
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape = CircleShape)
            .background(color = backgroundColor)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // A null contentDescription marks the icon as decorative for accessibility services.
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            tint = imageTint
        )
    }
}
