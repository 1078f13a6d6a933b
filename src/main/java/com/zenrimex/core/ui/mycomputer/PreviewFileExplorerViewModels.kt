package com.zenrimex.core.ui.mycomputer

import com.zenrimex.core.ui.main.FileExplorerScreenViewModel

/**
 * Sample state for the file explorer previews: the root with two drives.
 */
fun getPreviewFileExplorerViewModel(): FileExplorerScreenViewModel =
    FileExplorerScreenViewModel().apply {
        // For drives the attribute field holds the drive type and the sizes total and free MB.
        showedFilesInDir.add(previewFileInfo("C:\\", true, MFileInfo.DRIVE_FIXED.toUInt(), 512000u, 204800u))
        showedFilesInDir.add(previewFileInfo("D:\\", true, MFileInfo.DRIVE_REMOVABLE.toUInt(), 32000u, 16000u))
    }

/**
 * Sample state for the file explorer previews: a folder with a folder and files.
 */
fun getPreviewFoldersFilesViewModel(): FileExplorerScreenViewModel =
    FileExplorerScreenViewModel().apply {
        mBrowseHistory.add("C:\\Users")
        showedFilesInDir.add(previewFileInfo("Documents", false, MFileInfo.FILE_ATTRIBUTE_DIRECTORY.toUInt(), 0u, 0u))
        showedFilesInDir.add(previewFileInfo("notes.txt", false, MFileInfo.FILE_ATTRIBUTE_ARCHIVE.toUInt(), 0u, 2048u))
        showedFilesInDir.add(previewFileInfo("photo.jpg", false, MFileInfo.FILE_ATTRIBUTE_ARCHIVE.toUInt(), 0u, 1048576u))
    }

private fun previewFileInfo(
    name: String,
    isDrive: Boolean,
    attributes: UInt,
    sizeHigh: UInt,
    sizeLow: UInt
): MFileInfo = MFileInfo().apply {
    cFileName = name
    this.isDrive = isDrive
    iFileAttributes = attributes
    nFileSizeHigh = sizeHigh
    nFileSizeLow = sizeLow
}
