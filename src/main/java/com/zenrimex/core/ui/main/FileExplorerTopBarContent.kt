/*
 * Assembles the file explorer's TopAppBar as a composable lambda, so it can fill a top bar slot.
 * Each part of the bar gets a callable object built from the view model, context, coroutine scope
 * and drawer state passed to the constructor. The given scroll behavior is handed straight to
 * TopAppBar.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

class FileExplorerTopBarContent(
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val viewModel: FileExplorerScreenViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Actions render left to right: first one layout button chosen by viewModel.isGridLayout,
        // where true gives the grid icon with GridLayoutClickAction and false gives the list icon
        // with ListLayoutClickAction, then the properties button, then the more button.
        TopAppBar(
            title = FileExplorerTitle(
                viewModel = viewModel,
                context = context,
            ),
            navigationIcon = FileExplorerNavigationIcon(
                scope = scope,
                drawerState = drawerState,
            ),
            actions = {
                if (viewModel.isGridLayout)
                    IconButton(
                        onClick = GridLayoutClickAction(viewModel = viewModel, context = context),
                        content = FileExplorerIcons.gridLayout
                    )
                else
                    IconButton(
                        onClick = ListLayoutClickAction(viewModel = viewModel, context = context),
                        content = FileExplorerIcons.listLayout
                    )
                IconButton(
                    onClick = PropertiesClickAction(viewModel = viewModel),
                    content = FileExplorerIcons.properties
                )
                IconButton(
                    onClick = MoreClickAction(context = context),
                    content = FileExplorerIcons.more
                )
            },
            scrollBehavior = scrollBehavior,
        )
    }
}
