package com.zenrimex.core.ui.main

import android.content.Context

/**
 * Shown in grid layout: switches to the list, and saves the choice.
 */
class GridLayoutClickAction(
    private val viewModel: FileExplorerScreenViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleLayout(context)
    }
}
