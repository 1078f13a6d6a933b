/*
 * Draws one row of the lazy game list. It looks up the title at the index, remembers a click
 * action that launches that position on this device, and applies an entrance modifier tied to the
 * device's position.
 */
package com.zenrimex.gamecenter

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class GameListItemContent(
    private val items: List<String>,
    private val context: Context,
    private val viewModel: GameListViewModel,
    private val gameDevice: GameDevice,
    private val onGameLaunchResult: (Boolean) -> Unit,
    private val deviceIndex: Int,
    private val entered: MutableState<Boolean>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val s = items[index]
        // Index is one of the remember keys, so a row shown at a new index gets a fresh action
        // with the new pos instead of the stale one.
        val handleOnGameLaunchClick = remember(
            context,
            viewModel,
            gameDevice,
            index,
            onGameLaunchResult
        ) {
            GameLaunchClickAction(
                context = context,
                viewModel = viewModel,
                gameDevice = gameDevice,
                pos = index,
                onGameLaunchResult = onGameLaunchResult
            )
        }
        // Reading entered.value here makes the row recompose when entry state flips; deviceIndex +
        // 1 offsets the position.
        GameItemRow(
            s,
            handleOnGameLaunchClick,
            Modifier
                .fillMaxWidth()
                .then(gameListEntranceModifier(deviceIndex + 1, entered.value)),
        )
    }
}
