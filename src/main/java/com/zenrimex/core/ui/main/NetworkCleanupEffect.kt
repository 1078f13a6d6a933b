/*
 * When the effect is disposed, it cleans up the view model's TCP connection if one exists.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.DisposableEffectResult

private class NetworkCleanupEffect(
    private val viewModel: TaskScreenViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.networkTCP?.cleanUp()
    }
}
