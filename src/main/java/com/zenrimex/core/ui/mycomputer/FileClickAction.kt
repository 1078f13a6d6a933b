package com.zenrimex.core.ui.mycomputer

import com.zenrimex.core.ui.main.FileExplorerScreenViewModel
import androidx.compose.runtime.MutableState

private class FileClickAction(
    private val file: MFileInfo,
    private val viewModel: FileExplorerScreenViewModel,
    private val showDropDownMenu: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Entries with attribute bit 0x10 or 0x40, and drives, can be browsed into
        val isFolder = ((file.iFileAttributes and 0x10u) != 0u) ||
                file.isDrive ||
                ((file.iFileAttributes and 0x40u) != 0u)
        // Plain files open the drop-down menu instead of being navigated into.
        if (!isFolder) {
            showDropDownMenu.value = true
        } else {
            // The location is added to mBrowseHistory only after navigateTo has been called with
            // it.
            val location = viewModel.getFileLocation(file)
            viewModel.navigateTo(location)
            viewModel.mBrowseHistory.add(location)
        }
    }
}

/**
 * The open action of one grid tile: browses into folders and drives, or opens the menu of a file.
 */
internal fun gridFileOpenAction(
    file: MFileInfo,
    viewModel: FileExplorerScreenViewModel,
    showDropDownMenu: MutableState<Boolean>
): () -> Unit = FileClickAction(file, viewModel, showDropDownMenu)
