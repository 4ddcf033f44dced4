package com.cylerex.inner.media.projection.ui.ui.theme

import androidx.compose.ui.graphics.Color

val Purple200 = Color(0xFFBB86FC)
val Purple500 = Color(0xFF6200EE)
val Purple700 = Color(0xFF3700B3)
val Teal200 = Color(0xFF03DAC5)

/**
 * Extra app colors outside the Material palette, reached through the Colors extensions in the
 * theme file.
 */
val PrimaryButtonBackground = Color(0xFF2A46FF)

val OverlayViewBackground = Color(0xFFE5EFFF)
