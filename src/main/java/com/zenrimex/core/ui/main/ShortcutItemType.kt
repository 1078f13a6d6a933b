package com.zenrimex.core.ui.main

import com.zenrimex.utilitytools.Shortcut

class ShortcutItemType(private val items: List<Shortcut>) : Function1<Int, Any?> {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Still throws when index is outside items, even though the result is always null.
        return items[index]?.let { null }
    }
}
