/*
 * Renders one upload history row, chosen by list index, with three callbacks that do nothing.
 */
package com.zenrimex.core.ui.mycomputer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PreviewHistoryItemContent(
    private val items: List<UploadHistory>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside the list throws here.
        val history = items[i]
        UploadHistoryItem(history, {

        }, {

        }, {

        })
    }
}
