/*
 * Draws one preview row: the DownloadHistoryItem at the given index, with open, open-on-PC and
 * delete callbacks that do nothing. Each no-op lambda is remembered, so recomposition passes the
 * row the same instances.
 */
package com.zenrimex.core.ui.mycomputer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PreviewItemsContent(private val items: List<DownloadHistory>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item: DownloadHistory = items.get(index)
        val onOpen: () -> Unit = remember { {} }
        val onOpenOnPc: () -> Unit = remember { {} }
        val onDelete: () -> Unit = remember { {} }
        DownloadHistoryItem(
            history = item,
            onOpenClick = onOpen,
            onOpenOnPcClick = onOpenOnPc,
            onRemoveClick = onDelete
        )
    }
}
