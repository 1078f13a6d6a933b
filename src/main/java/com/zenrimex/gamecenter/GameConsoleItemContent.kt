/*
 * Renders one row of the console list: the index picks a game from items, and a click plays the
 * default click sound, then passes that game and the view model to onGameConsoleSelected. An index
 * outside items throws.
 */
package com.zenrimex.gamecenter

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenrimex.core.ui.main.playDefaultClickSound

internal class GameConsoleItemContent(
    private val items: List<GameInfo>,
    private val context: Context,
    private val onGameConsoleSelected: (GameInfo, GameCenterPortalViewModel) -> Unit,
    private val viewModel: GameCenterPortalViewModel
) {

    @Composable
    fun Content(scope: LazyItemScope, p2: Int) {
        val game = items[p2]
        GameConsoleRow(
            p2,
            game
        ) {
            playDefaultClickSound(context)
            onGameConsoleSelected.invoke(game, viewModel)
        }
    }
}
