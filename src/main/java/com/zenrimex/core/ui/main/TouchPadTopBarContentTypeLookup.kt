/*
 * Reads the list entry at the index, then returns null as its content type.
 */
package com.zenrimex.core.ui.main

internal class TouchPadTopBarContentTypeLookup(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
