package com.zenrimex.core.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB hex; the leading FF alpha byte makes every color in this file fully opaque.
 */
val TechCyan = Color(0xFF00E5FF)
val TechViolet = Color(0xFF2E6BFF)
val TechAqua = Color(0xFF1DE9B6)
val TechWarning = Color(0xFFFFB300)
val TechWarningContainer = Color(0xFFFFE08A)
val TechError = Color(0xFFFF3B5B)
val TechErrorContainer = Color(0xFFFFD9DF)

val DarkBackground = Color(0xFF070A12)
val DarkSurface = Color(0xFF0D1420)
val DarkSurfaceVariant = Color(0xFF152033)
val DarkOnPrimary = Color(0xFF001018)
val DarkOnBackground = Color(0xFFE6F4FF)

val LightBackground = Color(0xFFF4F8FF)
val LightSurface = Color(0xFFE8F0FF)
val LightSurfaceVariant = Color(0xFFD4E0FF)
val LightOnPrimary = Color(0xFF001833)
val LightOnBackground = Color(0xFF0C1726)
