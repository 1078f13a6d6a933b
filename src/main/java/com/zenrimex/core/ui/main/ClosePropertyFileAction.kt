/*
 * Invoking this action sets the view model's showPropertyFile to null.
 */
package com.zenrimex.core.ui.main

class ClosePropertyFileAction(
    private val viewModel: FileExplorerScreenViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showPropertyFile = null
    }
}
