/*
 * Fetches the item at an index, which throws when out of range, but always returns null as the
 * content type.
 */
package com.zenrimex.core.ui.main

class MoreOptionsContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
