/*
 * Suspend lambda that passes the stored context to the view model's init when a coroutine invokes
 * it.
 */
package com.zenrimex.core.ui.mycomputer

import com.zenrimex.core.ui.main.FileExplorerScreenViewModel
import android.content.Context

private class InitViewModelCoroutine(
    private val viewModel: FileExplorerScreenViewModel,
    private val context: Context
) : suspend () -> Unit {

    override suspend fun invoke() {
        viewModel.init(context)
    }
}
