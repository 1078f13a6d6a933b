/*
 * As a no-argument callback, it sets the view model's showPropertyFile to null.
 */
package com.zenrimex.core.ui.main

class DismissPropertyFileAction(
    private val viewModel: FileExplorerScreenViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showPropertyFile = null
    }
}
