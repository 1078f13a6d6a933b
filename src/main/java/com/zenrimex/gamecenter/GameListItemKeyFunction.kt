/*
 * Adapts a key function of index and title to an index-only lookup.
 */
package com.zenrimex.gamecenter

internal class GameListItemKeyFunction(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
