/*
 * Builds each row's key by passing the index and its item to key.
 */
package com.zenrimex.core.ui.main

class SingleSelectItemKey(
    val key: (Int, Any) -> Any,
    val items: List<String>
) :  (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
