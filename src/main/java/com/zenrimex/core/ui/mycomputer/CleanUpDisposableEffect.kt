/*
 * Ends a Compose disposable effect by calling the view model's cleanUp with the stored context
 * when dispose runs.
 */
package com.zenrimex.core.ui.mycomputer

import com.zenrimex.core.ui.main.FileExplorerScreenViewModel
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class CleanUpDisposableEffect(
    private val viewModel: FileExplorerScreenViewModel,
    private val context: Context
) : DisposableEffectResult {

    override fun dispose() {
        viewModel.cleanUp(context)
    }
}
