/*
 * Renders one row of a lazy process list as a card whose click runs a termination action for that
 * row's process.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class TasksScreenItemContent(
    private val items: List<TaskManagerActivity.ProcessInfo>,
    private val context: Context,
    private val viewModel: TaskScreenViewModel
) {

    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie in 0 until items.size; otherwise the list lookup throws.
        val datum = items[index]
        // Rebuild the click action only when the context, view model or process changes
        val onClick = remember(context, viewModel, datum) {
            TerminateProcessAction(context, viewModel, datum)
        }
        // The card receives the remembered action, so the same instance is reused across
        // recompositions of this row.
        TaskProcessCard(processInfo = datum, onClick = onClick)
    }

}
