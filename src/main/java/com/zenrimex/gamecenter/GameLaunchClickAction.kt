/*
 * Turns a tap on a game row into a click sound followed by a game launch in the background.
 */
package com.zenrimex.gamecenter

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.zenrimex.core.ui.main.playDefaultClickSound
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class GameLaunchClickAction(
    private val context: Context,
    private val viewModel: GameListViewModel,
    private val gameDevice: GameDevice,
    private val pos: Int,
    private val onGameLaunchResult: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        playDefaultClickSound(context)
        // Uses the view model's scope on the IO dispatcher, so the launch is not cancelled when
        // the row leaves composition.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.launchGame(gameDevice, pos, onGameLaunchResult)
        }
    }
}
