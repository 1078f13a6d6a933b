package com.zenrimex.core.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.tooling.preview.Preview
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme

// Adds a background touch pad at the front of the list, or removes every one, when enabled.
private fun updateBackgroundTouchPadList(
    show: Boolean,
    list: SnapshotStateList<MComponent>,
    context: Context,
    attach: Boolean
) {
    // When show is false the list stays untouched; nothing is added or removed.
    if (!show) return

    if (attach) {
        // Index 0 puts the pad ahead of every other component.
        list.add(0, MCBackgroundTouchPad(context))
    } else {
        // Clears every instance, including any added by repeated attaches.
        list.removeAll { it is MCBackgroundTouchPad }
    }
}

@Preview
@Composable
fun MCTouchPadPreview() {
    PCRemoteAndroidPreviewTheme {
    }
}

private fun setGestureEffectState(
    state: MutableState<TouchPadGestureEffectState>,
    newState: TouchPadGestureEffectState,
) {
    state.value = newState
}
