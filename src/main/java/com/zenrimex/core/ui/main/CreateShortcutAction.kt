/*
 * Builds a shortcut for a file-explorer entry from its location, display name and attribute value,
 * appends it to the view model's shortcut list, passes that list to Shortcut.updateShortcuts and
 * shows a confirmation snackbar. The dropdown menu is closed before any of this.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zenrimex.core.R
import com.zenrimex.core.ui.mycomputer.MFileInfo
import com.zenrimex.utilitytools.Shortcut
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CreateShortcutAction(
    private val showDropDownMenu: MutableState<Boolean>,
    private val viewModel: FileExplorerScreenViewModel,
    private val file: MFileInfo,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackBarHostState: SnackbarHostState
) : () -> Unit {

    override fun invoke() {
        showDropDownMenu.value = false
        val filePath = viewModel.getFileLocation(file)
        val shortcut = Shortcut(filePath)
        // Keeps the shortcut's own default name when the entry has no display name.
        file.displayName?.let { shortcut.name = it }
        shortcut.type = if (!file.isDrive) {
            // attribute bits 0x10 and 0x40 mark entries that open as folders
            if ((file.iFileAttributes and 0x10u) > 0u || (file.iFileAttributes and 0x40u) > 0u
            ) {
                Shortcut.Type.FOLDER
            } else {
                Shortcut.Type.FILE
            }
        } else {
            // for drives the attribute value holds the drive kind
            when (file.iFileAttributes) {
                2u -> {
                    Shortcut.Type.REMOVABLE
                }
                5u -> {
                    Shortcut.Type.CDROM
                }
                else -> {
                    Shortcut.Type.HARD_DRIVE
                }
            }
        }
        viewModel.shortcutList.add(shortcut)
        // The whole list, not just the new entry, is handed over after the add.
        Shortcut.updateShortcuts(context, viewModel.shortcutList)
        // showSnackbar suspends until the snackbar is dismissed, so it runs in the supplied scope
        // instead of inside invoke.
        scope.launch {
            snackBarHostState.showSnackbar(context.getString(R.string.shortcut_created))
        }
    }
}
