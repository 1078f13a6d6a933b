/*
 * Clears the pending delete request, then asks the view model to remove the chosen file.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.ui.mycomputer.MFileInfo

class ConfirmDeleteAction(
    private val viewModel: FileExplorerScreenViewModel,
    private val file: MFileInfo
) : () -> Unit {

    override fun invoke() {
        viewModel.tryToDeleteFile = null
        viewModel.removeFile(file)
    }
}
