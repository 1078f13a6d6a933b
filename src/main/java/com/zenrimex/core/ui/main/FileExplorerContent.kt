package com.zenrimex.core.ui.main

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.mycomputer.`ComposableSingletons$FileExplorerActivityKt`
import com.zenrimex.core.ui.mycomputer.FileExplorerListItemContent
import com.zenrimex.core.ui.mycomputer.TransferListView
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the file explorer: the entries of the folder shown now as a grid or a list, a
 * progress indicator while it loads, the properties dialog, the size-limit dialogs of
 * non-premium users and the transfer list.
 */
@Composable
fun fileExplorerContent(
    innerPadding: PaddingValues,
    fileExplorerScreenViewModel: FileExplorerScreenViewModel,
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    val viewModel = fileExplorerScreenViewModel
    Box(
        modifier = Modifier
            .padding(innerPadding)
            .fillMaxSize()
    ) {
        if (viewModel.isGridLayout) {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 88.dp),
                modifier = Modifier.fillMaxSize(),
                content = remember(viewModel, context, scope, snackbarHostState) {
                    FileExplorerGridContent(viewModel, context, scope, snackbarHostState)
                }
            )
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(viewModel.showedFilesInDir.size) { index ->
                    FileExplorerListItemContent(
                        viewModel.showedFilesInDir, viewModel, context, scope, snackbarHostState
                    )(this, index)
                }
            }
        }
        if (viewModel.isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
    }

    viewModel.showPropertyFile?.let { file ->
        AlertDialog(
            onDismissRequest = DismissPropertyFileAction(viewModel),
            confirmButton = {
                TextButton(onClick = ClosePropertyFileAction(viewModel)) {
                    Text(stringResource(R.string.button_ok))
                }
            },
            title = { Text(file.displayName ?: file.cFileName ?: "") },
            text = {
                Column {
                    Text(viewModel.getFileLocation(file))
                    Text(viewModel.getFileDetail(context, file))
                    // Drives carry no times or attributes.
                    if (!file.isDrive) {
                        val timeFormat = context.getText(R.string.mc_time_formate)
                        Text(DateFormat.format(timeFormat, file.creationTime).toString())
                        Text(DateFormat.format(timeFormat, file.lastWriteTime).toString())
                        Text(DateFormat.format(timeFormat, file.lastAccessTime).toString())
                        Text(viewModel.getAttribute(context, file))
                    }
                }
            }
        )
    }

    if (viewModel.showNonPremiumUserDownloadSizeLimitDialog || viewModel.showNonPremiumUserUploadSizeLimitDialog) {
        val onDismiss = {
            viewModel.showNonPremiumUserDownloadSizeLimitDialog = false
            viewModel.showNonPremiumUserUploadSizeLimitDialog = false
        }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = onDismiss,
                    content = `ComposableSingletons$FileExplorerActivityKt`.subscribeNowText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = onDismiss,
                    content = `ComposableSingletons$FileExplorerActivityKt`.subscribeCancelText
                )
            },
            title = `ComposableSingletons$FileExplorerActivityKt`.subscribeTitleText,
            text = { Text(stringResource(R.string.premium_plan_size_limit_info_promotion_text)) }
        )
    }

    if (viewModel.showTransferList) {
        val onClosed = { viewModel.showTransferList = false }
        Dialog(
            onDismissRequest = onClosed,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            val hostFileExplorer = MoApplication.hostFileExplorer
            TransferListView(
                downloadHistoryDatabaseHelper = hostFileExplorer?.mDownloader?.downloadHistoryDatabaseHelper,
                downloadContextList = hostFileExplorer?.mDownloader?.downloadItemList,
                uploadHistoryDatabaseHelper = hostFileExplorer?.mUploader?.uploadHistoryDatabaseHelper,
                uploadContextList = hostFileExplorer?.mUploader?.uploadContextList,
                onClosed = onClosed
            )
        }
    }
}
