/*
 * Adapts a key lambda taking an index and an item to the grid's index-only key callback, looking
 * up items[index].
 */
package com.zenrimex.core.ui.projector

class MediaBrowserScreenItemKey(
    private val key: (index: Int, item: String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
