/*
 * Adapts a span lambda with receiver, taking index and shortcut, into the scope-and-index form
 * that a lazy grid span callback uses.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zenrimex.utilitytools.Shortcut

class ShortcutItemSpan(
    private val span: LazyGridItemSpanScope.(Int, Shortcut) -> GridItemSpan,
    private val items: List<Shortcut>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope is passed as the receiver argument of span.
        return span.invoke(scope, index, items[index])
    }

}
