/*
 * Refills an observable Compose shortcut list from Shortcut.getShortcuts for the given context.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenrimex.utilitytools.Shortcut

suspend fun loadShortcuts(shortcuts: SnapshotStateList<Shortcut>, context: Context) {
    // Clearing first drops entries left from earlier loads.
    shortcuts.clear()
    shortcuts.addAll(Shortcut.getShortcuts(context))
}
