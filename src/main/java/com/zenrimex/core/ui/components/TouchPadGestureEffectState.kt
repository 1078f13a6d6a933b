/*
 * Immutable gesture snapshot replaced through copy; the tracker writes touchLocation normalized to
 * 0..1, so the default is the pad centre.
 */
package com.zenrimex.core.ui.components

import androidx.compose.ui.geometry.Offset

internal data class TouchPadGestureEffectState(
    val gesture: GestureKind = GestureKind.Idle,
    val activeFingerCount: Int = 0,
    val touchLocation: Offset = Offset(0.5f, 0.5f),
    val dragVector: Offset = Offset.Zero,
    val scrollVelocity: Float = 0f,
    val rippleToken: Int = 0
) {
    /**
     * True while fingers are down or a gesture is set.
     */
    val isActive: Boolean
        get() = activeFingerCount > 0 || gesture != GestureKind.Idle
}
