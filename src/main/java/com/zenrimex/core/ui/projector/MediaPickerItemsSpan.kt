/*
 * Adapts a per-Uri span function to the index-based form a lazy grid calls. It looks up
 * items[index] and runs span inside the given span scope.
 */
package com.zenrimex.core.ui.projector

import android.net.Uri

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MediaPickerItemsSpan(
    private val span: LazyGridItemSpanScope.(Uri) -> GridItemSpan,
    private val items: List<Uri>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(scope, items[index])
}
