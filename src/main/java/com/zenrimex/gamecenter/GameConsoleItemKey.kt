/*
 * Builds an index-only item key by passing the index and its game to key.
 */
package com.zenrimex.gamecenter

private class GameConsoleItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<GameInfo>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key.invoke(p1, items[p1])
    }
}
