/*
 * Tells the view model the ROMs screen was exited when this effect leaves composition.
 */
package com.zenrimex.gamecenter

import androidx.compose.runtime.DisposableEffectResult

internal class GameRomsScreenDispose(
    private val viewModel: GameCenterPortalViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.romsScreenExit()
    }
}
