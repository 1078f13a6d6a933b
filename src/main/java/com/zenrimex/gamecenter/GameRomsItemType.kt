package com.zenrimex.gamecenter

/**
 * An index outside items throws here, as the key and span lookups do.
 */
internal class GameRomsItemType(
    private val items: List<RomInfo>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // Items have no content type; the lookup only checks the index.
        items[p1]
        return null
    }

}
