/*
 * Maps an index to the key of the item at that position.
 */
package com.zenrimex.core.ui.mycomputer

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
