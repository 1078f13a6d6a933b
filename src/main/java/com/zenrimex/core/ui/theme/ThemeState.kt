package com.zenrimex.core.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * True when the composed theme is dark.
 *
 * Provided by [PCRemoteAndroidTheme] based on preference / system.
 */
val LocalAppDarkTheme: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
