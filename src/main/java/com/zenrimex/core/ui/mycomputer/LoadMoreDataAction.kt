/*
 * Exposes the view model's suspending loadMoreData as a callable object.
 */
package com.zenrimex.core.ui.mycomputer

internal class LoadMoreDataAction(
    val viewModel: UploadHistoryViewModel,
) {
    suspend operator fun invoke() {
        viewModel.loadMoreData()
    }
}
