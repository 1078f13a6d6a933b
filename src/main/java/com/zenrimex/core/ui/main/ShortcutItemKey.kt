/*
 * Adapts a key function that takes an index and a shortcut into one that takes only the index, by
 * looking up the shortcut in items.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.utilitytools.Shortcut

class ShortcutItemKey(
    private val key: (Int, Shortcut) -> Any,
    private val items: List<Shortcut>,
) : Function1<Int, Any> {
    override fun invoke(it: Int): Any {
        return key.invoke(it, items[it])
    }

}
