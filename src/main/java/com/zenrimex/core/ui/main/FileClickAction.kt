package com.zenrimex.core.ui.main

import androidx.compose.runtime.MutableState
import com.zenrimex.core.ui.mycomputer.MFileInfo

/**
 * Tap handler: ordinary files open the menu; the other entries are navigated into.
 */
internal class FileClickAction(
    private val file: MFileInfo,
    private val viewModel: FileExplorerScreenViewModel,
    private val showDropDownMenu: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        // Entries without the 0x10 (directory) or 0x40 attribute bits that are not drives open the menu
        if ((file.iFileAttributes and 0x10u) == 0u
            && !file.isDrive
            && (file.iFileAttributes and 0x40u) == 0u
        ) {
            showDropDownMenu.value = true
        } else {
            // Navigates first, then appends that same location to the browse history.
            viewModel.getFileLocation(file).let {
                viewModel.navigateTo(it)
                viewModel.mBrowseHistory.add(it)
            }
        }
    }
}
