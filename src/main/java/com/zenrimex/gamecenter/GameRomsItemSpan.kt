/*
 * Works out a grid cell's span by passing the span scope, the index and the RomInfo at that index
 * to span. An index outside items throws.
 */
package com.zenrimex.gamecenter

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GameRomsItemSpan(
    private val span: LazyGridItemSpanScope.(Int, RomInfo) -> GridItemSpan,
    private val items: List<RomInfo>
): (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        return span.invoke(p1,p2,items[p2])
    }

}
