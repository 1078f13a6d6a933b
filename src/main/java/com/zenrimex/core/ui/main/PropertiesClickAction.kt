package com.zenrimex.core.ui.main

/**
 * Top bar action that shows the transfer list (download and upload history).
 */
class PropertiesClickAction(
    private val viewModel: FileExplorerScreenViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showTransferList = true
    }
}
