package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * Top bar title: the name of the folder shown now, from viewModel.getTitle (which also refreshes
 * the drawer's drives at the root).
 */
fun FileExplorerTitle(
    viewModel: FileExplorerScreenViewModel,
    context: Context,
): @Composable () -> Unit = {
    Text(
        text = viewModel.getTitle(context),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
