/*
 * Renders one grid cell by showing the shortcut at the given index as a ShortcutView. Its settings
 * and delete callbacks write that index into shared state holders for other code to react to.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenrimex.utilitytools.Shortcut

class ShortcutItemContent(
    private val items: List<Shortcut>,
    private val shortcuts: SnapshotStateList<Shortcut>,
    private val editingShortcutIndexDelegate: MutableState<Int>,
    private val deleteShortcutIndexDelegate: MutableState<Int>,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        ShortcutView(
            index = index,
            shortcut = shortcuts[index],
            onSettings = { editingShortcutIndexDelegate.value = index },
            onDelete = { deleteShortcutIndexDelegate.value = index },
        )
    }
}
