/*
 * Fixed ARGB color constants, where the leading FF makes each fully opaque, in three groups:
 * accent and status colors used in both modes, dark-mode surfaces, and light-mode surfaces.
 */
package com.zenrimex.core.ui.theme

import androidx.compose.ui.graphics.Color

val techCyan = Color(0xFF00E5FF)
val techViolet = Color(0xFF2E6BFF)
val techAqua = Color(0xFF1DE9B6)
val techWarning = Color(0xFFFFB300)
val techWarningContainer = Color(0xFFFFE08A)
val techError = Color(0xFFFF3B5B)
val techErrorContainer = Color(0xFFFFD9DF)

val darkBackground = Color(0xFF070A12)
val darkSurface = Color(0xFF0D1420)
val darkSurfaceVariant = Color(0xFF152033)
val darkOnPrimary = Color(0xFF001018)
val darkOnBackground = Color(0xFFE6F4FF)

val lightBackground = Color(0xFFF4F8FF)
val lightSurface = Color(0xFFE8F0FF)
val lightSurfaceVariant = Color(0xFFD4E0FF)
val lightOnPrimary = Color(0xFF001833)
val lightOnBackground = Color(0xFF0C1726)
