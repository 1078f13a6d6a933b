/*
 * Renders one row of the upload list by index: a finished history row with open, open-on-PC and
 * delete actions, or an in-progress row when a matching upload is running. The choice is made
 * again on each recomposition from the upload context list.
 */
package com.zenrimex.core.ui.mycomputer

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenrimex.core.MoApplication

class UploadHistoryItemContent(
    private val items: List<UploadHistory>,
    private val uploadContextList: List<MUploader.UploadContext>,
    private val viewModel: UploadHistoryViewModel,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val history = items[i]
        // Takes the first context with a database id that equals this entry's id and is still
        // uploading; contexts with no id are skipped.
        val uploadingItem =
            uploadContextList.firstOrNull { it.idInDB != null && it.idInDB == history.id && it.isUploading() }
        if (uploadingItem == null) {
            UploadHistoryItem(history, {
                openUploadedFile(context, history)
            }, {
                openOnPc(history)
            }, {
                // delete
                viewModel.removeUploadHistory(history.id)
            })
        } else {
            UploadingItem(uploadingItem, {
                // The safe calls skip the context removal when there is no host explorer or
                // uploader, but the history record is still deleted.
                MoApplication.hostFileExplorer?.mUploader?.removeUploadContext(uploadingItem)
                viewModel.removeUploadHistory(history.id)
            })
        }
    }
}
