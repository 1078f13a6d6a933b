package com.zenrimex.core.ui.main

/**
 * Visual constants for the utility tiles.
 */
internal data class UtilityTileVisuals(
    val cornerRadiusDp: Int = 22,
    val minHeightDp: Int = 190,
    /** Radius of the ambient glow vignette behind the tile content. */
    val vignetteRadiusDp: Int = 520,
    val iconGlowElevationDp: Int = 14,
    val iconGlowAmbientAlpha: Float = 0.22f,
    val iconGlowSpotAlpha: Float = 0.16f,
)
