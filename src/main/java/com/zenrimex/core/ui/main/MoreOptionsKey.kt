/*
 * Turns a key function of index and item into an index-only lookup by reading items[index] first.
 */
package com.zenrimex.core.ui.main

class MoreOptionsKey(private val key: (index: Int, item: Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
