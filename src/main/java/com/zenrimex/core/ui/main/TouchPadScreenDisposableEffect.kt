/*
 * A disposal result that calls onStop on the view model when its effect leaves composition, but
 * skips that call when showing a preview.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.DisposableEffectResult

class TouchPadScreenDisposableEffect(
    private val isPreview: Boolean,
    private val viewModel: TouchPadScreenViewModel
): DisposableEffectResult {
    override fun dispose() {
        if (!isPreview) viewModel.onStop()
    }
}
