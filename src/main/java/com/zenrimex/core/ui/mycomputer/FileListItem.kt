package com.zenrimex.core.ui.mycomputer

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrimex.core.ui.main.FileExplorerScreenViewModel
import com.zenrimex.core.ui.main.FileItemCardContent

/**
 * One list row: the entry's card (icon, name, size or date). A tap runs onOpen, a long press
 * onMenu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FileListItem(
    file: MFileInfo,
    viewModel: FileExplorerScreenViewModel,
    context: Context,
    onOpen: () -> Unit,
    onMenu: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .combinedClickable(onLongClick = onMenu, onClick = onOpen)
    ) {
        FileItemCardContent(file, viewModel, context)()
    }
}
