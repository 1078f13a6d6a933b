/*
 * Builds each grid item key by passing the index and its RomInfo to key.
 */
package com.zenrimex.gamecenter

internal class GameRomsItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<RomInfo>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key.invoke(p1,items[p1])
    }

}
