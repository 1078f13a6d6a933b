/*
 * When its Compose effect leaves composition, dispose forwards to the view model's onStop.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.DisposableEffectResult

internal class MCRatioViewContainerDisposable(
    private val viewModel: MCRatioViewContainerViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onStop()
    }
}
