/*
 * Pointer input handler that enters awaitPointerEventScope and runs showSoundViewOnEvents, which
 * shows the activity's sound view on each pointer event.
 */
package com.zenrimex.core.ui.main

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PointerLoopHandler(
    private val activity: ComMainActivity,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            showSoundViewOnEvents(activity)
        }
    }
}
