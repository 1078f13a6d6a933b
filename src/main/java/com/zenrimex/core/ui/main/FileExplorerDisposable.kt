/*
 * Disposal result for a Compose DisposableEffect: when the effect leaves composition or its keys
 * change, it runs the view model's cleanUp with the stored context.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class FileExplorerDisposable(
    private val viewModel: FileExplorerScreenViewModel,
    private val context: Context
) :
    DisposableEffectResult {
    override fun dispose() {
        viewModel.cleanUp(context)
    }
}
