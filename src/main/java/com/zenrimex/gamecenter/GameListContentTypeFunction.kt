package com.zenrimex.gamecenter

internal class GameListContentTypeFunction(private val items: List<String>) : (Int) -> Any? {
    // All items share the default content type.
    override fun invoke(index: Int): Any? {
        // Reading the item makes out-of-range indices throw, matching the key function.
        items[index]
        return null
    }
}
