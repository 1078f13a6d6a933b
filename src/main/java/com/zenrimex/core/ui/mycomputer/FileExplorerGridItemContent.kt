/*
 * Renders one cell of a lazy file grid: the file at the given index is drawn by FileGridItem, with
 * a FileDropDownMenu layered over it. Both read one remembered showItemMenu flag, which is also
 * passed to the open and menu action builders.
 */
package com.zenrimex.core.ui.mycomputer

import com.zenrimex.core.ui.main.FileDropDownMenu
import com.zenrimex.core.ui.main.FileExplorerScreenViewModel
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import kotlinx.coroutines.CoroutineScope

class FileExplorerGridItemContent(
    private val items: List<MFileInfo>,
    private val viewModel: FileExplorerScreenViewModel,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val snackBarHostState: SnackbarHostState
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val fileInfo = items[index]
        // Kept per composed cell, so the flag survives recomposition and starts false for a newly
        // composed cell.
        val showItemMenu = remember { mutableStateOf(false) }
        // Both children sit at the top-start corner, and the menu is drawn after the grid item.
        Box(contentAlignment = Alignment.TopStart) {
            FileGridItem(
                fileInfo,
                viewModel,
                // recreated whenever the file or the view model changes
                remember(fileInfo, viewModel) { gridFileOpenAction(fileInfo, viewModel, showItemMenu) },
                remember { gridFileMenuAction(showItemMenu) }
            )
            FileDropDownMenu(
                context,
                fileInfo,
                viewModel,
                showItemMenu,
                coroutineScope,
                snackBarHostState
            )
        }
    }
}
