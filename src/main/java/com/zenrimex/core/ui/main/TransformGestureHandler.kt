/*
 * Turns pinch and drag gestures into zoom scale and pan offsets stored on the view model.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class TransformGestureHandler(
    private val viewModel: CameraViewModel,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            val newZoomScale = (viewModel.zoomScale * zoom).coerceIn(1f, 5f)
            viewModel.zoomScale = newZoomScale

            if (newZoomScale > 1f) {
                // Zooming by s adds (s-1) times the view size, half on each side. For example, a
                // width of 1000 at 2x allows a pan of ±500.
                val maxOffsetX = (viewModel.videoViewWidth * (newZoomScale - 1)) / 2f
                val maxOffsetY = (viewModel.videoViewHeight * (newZoomScale - 1)) / 2f
                viewModel.zoomOffsetX = (viewModel.zoomOffsetX + pan.x).coerceIn(-maxOffsetX, maxOffsetX)
                viewModel.zoomOffsetY = (viewModel.zoomOffsetY + pan.y).coerceIn(-maxOffsetY, maxOffsetY)
            } else {
                // At scale 1 nothing extends past the view, so any leftover offset is cleared.
                viewModel.zoomOffsetX = 0f
                viewModel.zoomOffsetY = 0f
            }
        }
    }
}
