/*
 * Suspending entry point that runs the view model's init with the given context, so it must be
 * called from a coroutine.
 */
package com.zenrimex.core.ui.main

import android.content.Context

class InitFileExplorerAction(
    private val viewModel: FileExplorerScreenViewModel,
    private val context: Context
) {
    suspend operator fun invoke() {
        with(viewModel) {
            init(context)
        }
    }
}
