/*
 * Resets zoom on a double tap by setting the scale back to 1 and both pan offsets to 0.
 * TransformGestureHandler falls back to the same state when the scale reaches 1.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class TapGestureHandler(private val viewModel: CameraViewModel) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = {
                viewModel.zoomScale = 1f
                viewModel.zoomOffsetX = 0f
                viewModel.zoomOffsetY = 0f
            },
        )
    }
}
