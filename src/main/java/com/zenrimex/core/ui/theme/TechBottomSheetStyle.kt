/*
 * Immutable settings for a bottom sheet's look: corner radius, blur, header glow, drag handle
 * style and fallback elevation, each with a default.
 */
package com.zenrimex.core.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class TechBottomSheetStyle(
    val cornerRadius: Dp = 28.dp,
    val blurRadius: Dp = 26.dp,
    val showHeaderGlow: Boolean = false,
    val dragHandleStyle: DragHandleStyle = DragHandleStyle.Material,
    val fallbackTonalElevation: Dp = 2.dp,
)
