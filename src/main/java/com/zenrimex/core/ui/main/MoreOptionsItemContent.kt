/*
 * Draws one grid cell for a layout from the list as a WidgetView. The first callback toggles that
 * layout's selection in the view model, and the second makes this cell the active layout.
 */
package com.zenrimex.core.ui.main

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import com.zenrimex.controls.LayoutInfo

class MoreOptionsItemContent(
    private val items: List<LayoutInfo>,
    private val viewModel: TouchPadScreenViewModel,
    private val context: Context,
    private val activeLayoutIndex: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val layout = items[index]
        // A layout counts as selected when any selected widget has the same sha1.
        val selected = viewModel.selectedWidgets.find { it.sha1 == layout.sha1 } != null
        WidgetView(layout, selected, {
            viewModel.addOrRemoveSelectedWidget(context, layout)
        }) {
            // Writing the shared state updates any reader of activeLayoutIndex, for example the
            // index 3 after tapping the fourth cell.
            activeLayoutIndex.intValue = index
        }
    }
}
