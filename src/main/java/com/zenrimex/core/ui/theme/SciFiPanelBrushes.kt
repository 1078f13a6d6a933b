/*
 * Pairs a background brush with a border brush for one panel.
 */
package com.zenrimex.core.ui.theme

import androidx.compose.ui.graphics.Brush

data class SciFiPanelBrushes(
    val background: Brush,
    val border: Brush,
)
