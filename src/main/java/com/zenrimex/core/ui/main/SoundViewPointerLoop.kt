package com.zenrimex.core.ui.main

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Any pointer event seen in the initial pass brings the sound view up.
internal suspend fun AwaitPointerEventScope.showSoundViewOnEvents(activity: ComMainActivity) {
    // Initial pass runs before children, and nothing is consumed, so children still receive
    // events.
    while (true) {
        awaitPointerEvent(PointerEventPass.Initial)
        activity.showSoundView()
    }
}
