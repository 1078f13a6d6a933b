/*
 * Thin wrappers read and write Compose MutableState for the remote desktop toolbar: whether the
 * touch-mode menu is expanded, the chosen touch mode, the orientation and whether an option is
 * visible. Choosing a touch mode collapses the menu, then sets the mode. Rotating advances the
 * orientation, stores its int value in preferences and asks the hosting RemoteDesktopActivity to
 * reload it.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.main.rd.RemoteDesktopOrientation

private fun readTouchModeMenuExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeTouchModeMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

private fun selectTrackpad(
    touchMode: MutableState<DesktopViewModel.TouchMode>,
    menuExpanded: MutableState<Boolean>,
) {
    // The menu is closed before the mode changes, so it is dismissed whichever mode is picked.
    writeTouchModeMenuExpanded(menuExpanded, false)
    touchMode.value = DesktopViewModel.TouchMode.TRACKPAD
}

private fun selectMultitouch(
    touchMode: MutableState<DesktopViewModel.TouchMode>,
    menuExpanded: MutableState<Boolean>,
) {
    writeTouchModeMenuExpanded(menuExpanded, false)
    touchMode.value = DesktopViewModel.TouchMode.MULTITOUCH
}

private fun readOrientation(state: MutableState<RemoteDesktopOrientation>): RemoteDesktopOrientation {
    return state.value
}

private fun writeOrientation(state: MutableState<RemoteDesktopOrientation>, orientation: RemoteDesktopOrientation) {
    state.value = orientation
}

// Cycles to the next orientation, stores it and lets the remote desktop activity apply it.
private fun rotateOrientation(
    preferences: SharedPreferences?,
    context: Context,
    state: MutableState<RemoteDesktopOrientation>,
) {
    writeOrientation(state, RemoteDesktopOrientation.getNext(readOrientation(state)))
    // Preferences must be non-null here, otherwise this throws after the state has already
    // advanced.
    val editor = preferences!!.edit()
    // Reads back the state just written, so the stored int matches the new orientation.
    editor.putInt("remote_desktop_orientation", readOrientation(state).value)
    editor.apply()
    (context.getActivity() as? RemoteDesktopActivity)?.reloadOrientation()
}

private fun readOptionVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeOptionVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}
