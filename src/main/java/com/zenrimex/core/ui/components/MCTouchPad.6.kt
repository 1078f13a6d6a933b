package com.zenrimex.core.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zenrimex.core.R

/**
 * Reads the current value; when called during composition, that read makes the caller recompose
 * whenever this state changes.
 */
private fun touchPadGestureState(state: MutableState<TouchPadGestureEffectState>): TouchPadGestureEffectState {
    return state.value
}

@Composable
internal fun MCTouchPadBuildView(
    enabled: Boolean = true,
    mcTouchPad: MCTouchPad,
    showFrameBuildView: Boolean = true,
    showButtons: Boolean = false,
    showLeft: MutableState<Boolean> = mutableStateOf(false),
    showMid: MutableState<Boolean> = mutableStateOf(false),
    showRight: MutableState<Boolean> = mutableStateOf(false),
    showScrollBar: MutableState<Boolean> = mutableStateOf(false),
    onClickClose: () -> Unit,
    onClickRemove: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme

    // The panel is fixed at 300 dp wide and closing is handed back to the caller through
    // onClickClose.
    MCBuildPanel(title = stringResource(R.string.touchpad), enabled = enabled, width = 300.dp, onClickClose = onClickClose, icon = Icons.Filled.TouchApp) {

    }
}
