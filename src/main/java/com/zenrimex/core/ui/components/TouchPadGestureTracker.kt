/*
 * Loops forever over pointer events, maps each to a gesture by pressed-finger count, and writes it
 * with a 0..1 touch location into the shared state, then resets to Idle once every finger is up.
 */
package com.zenrimex.core.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.trackTouchPadGestures(
    effectState: MutableState<TouchPadGestureEffectState>
) {
    while (true) {
        val event = awaitPointerEvent()
        // Only the first change supplies the location and the pressed check; events with no
        // changes are skipped.
        val change = event.changes.firstOrNull() ?: continue
        // Touch position relative to the pad, clamped to 0..1
        val normalizedX = (change.position.x / size.width).coerceIn(0f, 1f)
        val normalizedY = (change.position.y / size.height).coerceIn(0f, 1f)
        val location = Offset(
            x = normalizedX,
            y = normalizedY
        )
        val activeFingerCount = event.changes.count { it.pressed }
        // Three or more fingers mean Drag and two mean Scroll; a lone lifted finger counts 0 and
        // falls through to Tap.
        val nextGesture = when {
            activeFingerCount >= 3 -> GestureKind.Drag
            activeFingerCount == 2 -> GestureKind.Scroll
            activeFingerCount == 1 && change.pressed -> GestureKind.Cursor
            else -> GestureKind.Tap
        }
        effectState.value = effectState.value.copy(
            gesture = nextGesture,
            activeFingerCount = activeFingerCount,
            touchLocation = location,
            // A released pointer bumps the ripple token
            rippleToken = if (change.pressed) effectState.value.rippleToken else effectState.value.rippleToken + 1
        )
        // Overwrites the Tap just written, so an all-up event ends Idle with drag and scroll
        // zeroed.
        if (activeFingerCount == 0) {
            effectState.value = effectState.value.copy(
                gesture = GestureKind.Idle,
                activeFingerCount = 0,
                dragVector = Offset.Zero,
                scrollVelocity = 0f
            )
        }
    }
}
