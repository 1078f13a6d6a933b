/*
 * Immutable position, size and color triple with value equality and copy.
 */
package com.zenrimex.core.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color

internal data class NoisePoint(
    val x: Float,
    val y: Float,
    val size: Size,
    val color: Color
)
