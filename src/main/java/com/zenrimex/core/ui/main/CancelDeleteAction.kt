/*
 * Clears the pending delete request on the view model, dismissing the confirmation.
 */
package com.zenrimex.core.ui.main

class CancelDeleteAction(
    private val viewModel: FileExplorerScreenViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.tryToDeleteFile = null
    }
}
