/*
 * Tells the view model the consoles screen was exited when this effect leaves composition.
 */
package com.zenrimex.gamecenter

import androidx.compose.runtime.DisposableEffectResult

internal class GameCenterPortalDispose(
    private val viewModel: GameCenterPortalViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.gameConsolesScreenExit()
    }
}
