/*
 * Ends a process remotely by running sendEndTaskRequest on the IO dispatcher, so its send and
 * receive calls stay off the caller's thread.
 */
package com.zenrimex.core.ui.main

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun endTaskOnNetwork(
    viewModel: TaskScreenViewModel,
    info: TaskManagerActivity.ProcessInfo,
    snackBarHostState: SnackbarHostState,
    context: Context,
) {
    // Does nothing when there is no connection.
    viewModel.networkTCP?.let { tcp ->
        withContext(Dispatchers.IO) {
            sendEndTaskRequest(tcp, info, snackBarHostState, context)
        }
    }
}
