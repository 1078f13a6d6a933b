/*
 * Draws one row of a lazy download list from its index. It looks up the history entry at that
 * index. If a running download in downloadItemList has the same database id, the row is shown as a
 * DownloadingItem. Otherwise it is shown as a DownloadHistoryItem with open, open-on-PC and delete
 * actions. Each callback is wrapped in remember, keyed on the values it captures, so the same
 * lambda is reused across recompositions until those inputs change.
 */
package com.zenrimex.core.ui.mycomputer

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenrimex.core.MoApplication

internal class DownloadItemsContent(private val items: List<DownloadHistory>, private val downloadItemList: List<MDownloader.DownloadItem>, private val viewModel: DownloadHistoryViewModel, private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item: DownloadHistory = items.get(index)
        // A history entry that is still being downloaded is shown as a running download
        val downloadingItem: MDownloader.DownloadItem? = downloadItemList.firstOrNull { it.idInDB == item.id }
        if (downloadingItem != null) {
            val onDismiss: () -> Unit = remember(downloadingItem, viewModel, item) {
                {
                    // Removal first takes the item out of the host downloader, when a host
                    // explorer exists, and then deletes the history record. With no host explorer,
                    // only the record is deleted.
                    MoApplication.hostFileExplorer?.mDownloader?.removeDownloadItem(downloadingItem)
                    viewModel.removeDownloadHistory(item.id)
                }
            }
            DownloadingItem(
                downloadItem = downloadingItem,
                onRemoveClick = onDismiss
            )
        } else {
            val onOpen: () -> Unit = remember(context, item) {
                { openDownloadedFile(context, item) }
            }
            val onOpenOnPc: () -> Unit = remember(item) {
                { openOnPc(item) }
            }
            val onDelete: () -> Unit = remember(viewModel, item) {
                { viewModel.removeDownloadHistory(item.id) }
            }
            DownloadHistoryItem(
                history = item,
                onOpenClick = onOpen,
                onOpenOnPcClick = onOpenOnPc,
                onRemoveClick = onDelete
            )
        }
    }
}
