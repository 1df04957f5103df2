/*
 * Declares the app's color constants and builds a light Material palette from some of them. The
 * palette takes black, orange, blue, white and red, while the gray shades stand alone for direct
 * use.
 */
package io.glide.fieldagent.theme

import androidx.compose.material.lightColors
import androidx.compose.ui.graphics.Color

val red = Color(0xFFC3261F)

val green = Color(0xFF1FC25D)

val blue = Color(0xFF00BDDB)

val orange = Color(0xFFF45000)

// Grays start here
val Gray90 = Color(0xFF303030)

val gray70 = Color(0xFF888888)

val gray40 = Color(0xFFD9D9D9)

val Gray30 = Color(0xFFEBEBEB)

val gray20 = Color(0xFFF6F6F6)

/**
 * Slots not passed here keep lightColors defaults, so background and the on-colors come from
 * Material's light scheme.
 */
val ColorPalette = lightColors(
	primary = Color.Black,
	secondary = orange,
	secondaryVariant = blue,
	surface = Color.White,
	error = red,
)
