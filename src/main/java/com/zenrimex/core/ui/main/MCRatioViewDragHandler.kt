/*
 * Builds a pointer-input handler that adds each drag delta to shared X and Y offset states.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun mcRatioViewDragHandler(
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) = PointerInputEventHandler {
    detectDragGestures { change, dragAmount ->
        change.consume()
        // Offsets accumulate: drags of 10 then 5 pixels raise offsetX by 15.
        offsetX.floatValue += dragAmount.x
        offsetY.floatValue += dragAmount.y
    }
}
