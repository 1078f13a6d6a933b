/*
 * Adapts a span lambda taking an index and an item to the grid's span callback, passing the span
 * scope through unchanged and looking up the item at that index.
 */
package com.zenrimex.core.ui.projector

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MediaBrowserScreenItemSpan(
    private val span: LazyGridItemSpanScope.(index: Int, item: String) -> GridItemSpan,
    private val items: List<String>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan
    {
        return span.invoke(p1, p2, items[p2])
    }
}
