/*
 * Adapts an item-based span function to the index-based form a lazy grid asks for by looking up
 * each index in the held item list.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class AboutViewKtSocialSectionItemsDefault3(
    private val span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>,
    private val items: List<Any>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
