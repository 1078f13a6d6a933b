package com.zenrimex.core.ui.mycomputer

import com.zenrimex.core.ui.main.FileExplorerScreenViewModel
import androidx.compose.runtime.MutableState

private class FileClickAction2(
    private val file: MFileInfo,
    private val viewModel: FileExplorerScreenViewModel,
    private val showDropDownMenu: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Entries with attribute bit 0x10 or 0x40, and drives, can be browsed into
        val isFolder = ((file.iFileAttributes and 0x10u) != 0u) ||
                file.isDrive ||
                ((file.iFileAttributes and 0x40u) != 0u)
        // Non-folders only show the drop-down menu and leave browsing unchanged.
        if (!isFolder) {
            showDropDownMenu.value = true
        } else {
            // History gets the location after navigation, so its last entry matches the shown
            // folder.
            val location = viewModel.getFileLocation(file)
            viewModel.navigateTo(location)
            viewModel.mBrowseHistory.add(location)
        }
    }
}

/**
 * The open action of one list row: browses into folders and drives, or opens the menu of a file.
 */
internal fun listFileOpenAction(
    file: MFileInfo,
    viewModel: FileExplorerScreenViewModel,
    showDropDownMenu: MutableState<Boolean>
): () -> Unit = FileClickAction2(file, viewModel, showDropDownMenu)
