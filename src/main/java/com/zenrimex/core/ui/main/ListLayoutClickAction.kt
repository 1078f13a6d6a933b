package com.zenrimex.core.ui.main

import android.content.Context

/**
 * Shown in list layout: switches to the grid, and saves the choice.
 */
class ListLayoutClickAction(
    private val viewModel: FileExplorerScreenViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleLayout(context)
    }
}
