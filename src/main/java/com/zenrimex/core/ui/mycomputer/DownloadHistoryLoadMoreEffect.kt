/*
 * Wraps the view model's loadMoreData as a suspend (CoroutineScope) -> Unit block, so it can be
 * passed wherever such a block is expected.
 */
package com.zenrimex.core.ui.mycomputer

import kotlinx.coroutines.CoroutineScope

internal class DownloadHistoryLoadMoreEffect(private val viewModel: DownloadHistoryViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.loadMoreData()
    }
}
