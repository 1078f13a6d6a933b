package com.zenrimex.core.ui.main

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp

/**
 * How one layout tile is drawn, as visualsForTile works it out from the layout state and the
 * pressed/selected flags; LayoutsScreenItem applies it.
 */
internal class TileVisuals(
    val containerBrush: Brush,
    val glowBrush: Brush,
    val borderColor: Color,
    val elevation: Dp,
    val selectedBorderColor: Color,
    val selectionGlowAlpha: Float,
    val sideFade: Float
) {
    val glowColor: Color get() = selectedBorderColor
    val glowAlpha: Float get() = selectionGlowAlpha

    // Cloud tiles are faded as a whole (sideFade 0.34); the others stay opaque.
    fun applyLayer(scope: GraphicsLayerScope) {
        scope.alpha = sideFade
    }

    fun drawGlow(scope: DrawScope, alpha: Float) {
        scope.drawRect(brush = glowBrush, alpha = alpha)
    }
}
