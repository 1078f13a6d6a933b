package com.zenrimex.gamecenter

/**
 * An index outside items throws here, as the key lookup does.
 */
private class GameConsoleItemType(
    private val items: List<GameInfo>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // Items have no content type; the lookup only checks the index.
        items[p1]
        return null
    }
}
