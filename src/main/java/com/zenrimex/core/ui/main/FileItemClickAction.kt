package com.zenrimex.core.ui.main

import androidx.compose.runtime.MutableState
import com.zenrimex.core.ui.mycomputer.MFileInfo

class FileItemClickAction(
    private val file: MFileInfo,
    private val viewModel: FileExplorerScreenViewModel,
    private val showDropDownMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Entries with attribute bit 0x10 or 0x40, and drives, are browsed into; other files open the menu.
        if ((file.iFileAttributes and 0x10u) != 0U ||
            file.isDrive ||
            (file.iFileAttributes and 0x40u) != 0U
        ) {
            // Resolved once, so navigation and history record the same location.
            val tMFileLocation = viewModel.getFileLocation(file)
            viewModel.navigateTo(tMFileLocation)
            // Added after navigating. Every browse-in click adds an entry, duplicates included.
            viewModel.mBrowseHistory.add(tMFileLocation)
        } else {
            showDropDownMenu.value = true
        }
    }
}
