/*
 * Fills a lazy grid with one tile per entry in the view model's showedFilesInDir, each showing an
 * icon, a name and its own drop-down menu. Each tile has a menu flag that is shared by three
 * parties: the long-press action, the FileClickAction tap handler and FileDropDownMenu. A tap
 * either sets that flag to true or, for directories, drives and entries with the 0x40 bit,
 * navigates through the view model and adds the location to its browse history.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalFoundationApi::class)
internal class FileExplorerGridContent(
    private val viewModel: FileExplorerScreenViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackBarHostState: SnackbarHostState
): (LazyGridScope) -> Unit {
    override fun invoke(p1: LazyGridScope) {
        p1.run {
            // The list is read when the grid content is built, and no key is passed, so items are
            // tracked by position; each item's flag is remembered inside its own block and starts
            // false.
            items(
                items = viewModel.showedFilesInDir
            ) { file ->
                val showDropDownMenu = remember { mutableStateOf(false) }

                // The outer box fills the grid cell and centers the 72dp tile; its children, the
                // tile and the menu, are aligned to its top-start corner.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .wrapContentSize(align = Alignment.Center)
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The long-press action is remembered once per tile, but a new FileClickAction
                    // is built on each recomposition with the current file; both hold the same
                    // flag.
                    Column(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .combinedClickable(
                                onLongClick = remember { ShowDropDownMenuAction(showDropDownMenu) },
                                onClick = FileClickAction(file, viewModel, showDropDownMenu)
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The content description uses the same displayName-then-cFileName
                        // fallback as the label below.
                        Icon(
                            painter = painterResource(
                                FileExplorerScreenViewModel.getIconFromFile(
                                    file
                                )
                            ),
                            contentDescription = file.displayName ?: file.cFileName
                        )

                        (file.displayName ?: file.cFileName)?.let {
                            // No label is drawn when both displayName and cFileName are null; long
                            // names are cut off with an ellipsis.
                            Text(
                                text = it,
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }

                    }

                    // The menu gets the tile's flag, which the tap handler sets to true for
                    // ordinary files and the long-press action also receives.
                    FileDropDownMenu(
                        context = context,
                        file = file,
                        viewModel = viewModel,
                        showDropDownMenu = showDropDownMenu,
                        scope = scope,
                        snackBarHostState = snackBarHostState,
                    )

                }
            }
        }
    }
}
