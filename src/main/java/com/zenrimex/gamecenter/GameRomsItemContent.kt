/*
 * Renders one grid cell: the index picks a RomInfo from items, which is shown as a RomCard whose
 * click passes that ROM to onLaunch.
 */
package com.zenrimex.gamecenter

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class GameRomsItemContent(
    private val items: List<RomInfo>,
    private val onLaunch: (RomInfo) -> Unit
) {
    @Composable
    fun Content(scope: LazyGridItemScope, p2: Int) {
        val item = items[p2]
        RomCard(item) {
            onLaunch.invoke(item)
        }
    }
}
