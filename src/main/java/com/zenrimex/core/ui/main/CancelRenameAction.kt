/*
 * Clears the pending rename request on the view model, closing the rename prompt.
 */
package com.zenrimex.core.ui.main

class CancelRenameAction(
    private val viewModel: FileExplorerScreenViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.tryToRenameFile = null
    }
}
