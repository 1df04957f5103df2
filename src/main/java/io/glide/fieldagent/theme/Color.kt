package io.glide.fieldagent.theme

import androidx.compose.material.lightColors
import androidx.compose.ui.graphics.Color

val Red = Color(0xFFC3261F)

val Green = Color(0xFF1FC25D)

val Blue = Color(0xFF00BDDB)

val Orange = Color(0xFFF45000)

// Grays start here
val Gray90 = Color(0xFF303030)

val Gray70 = Color(0xFF888888)

val Gray40 = Color(0xFFD9D9D9)

val Gray30 = Color(0xFFEBEBEB)

val Gray20 = Color(0xFFF6F6F6)

/**
 * Roles not listed here, such as background and onPrimary, keep the lightColors defaults.
 */
val ColorPalette = lightColors(
	primary = Color.Black,
	secondary = Orange,
	secondaryVariant = Blue,
	surface = Color.White,
	error = Red,
)
