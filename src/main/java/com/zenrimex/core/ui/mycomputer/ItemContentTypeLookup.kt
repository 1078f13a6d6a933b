/*
 * Turns an index into its item's content type; an out-of-range index throws.
 */
package com.zenrimex.core.ui.mycomputer

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
