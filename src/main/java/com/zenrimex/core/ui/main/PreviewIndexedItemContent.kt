/*
 * Renders the preview item at an index as a TaskProcessCard whose click does nothing; the
 * LazyItemScope argument is not used.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class PreviewIndexedItemContent(
    private val items: List<TaskManagerActivity.ProcessInfo>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val info = items[index]
        TaskProcessCard(info, PreviewNoOpAction)
    }
}
