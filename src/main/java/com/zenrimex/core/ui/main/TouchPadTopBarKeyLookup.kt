/*
 * Maps a list index to a key by passing the index and its list item to key.
 */
package com.zenrimex.core.ui.main

internal class TouchPadTopBarKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
