/*
 * Adapts a span lambda that takes an index and an item into the grid's span callback. It passes
 * the same span scope through and looks up items[index] for each call.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MoreOptionsSpan(private val span: LazyGridItemSpanScope.(index: Int, item: Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span.invoke(scope, index, items[index])
}
