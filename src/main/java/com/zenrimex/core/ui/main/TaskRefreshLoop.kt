/*
 * Connects over TCP, loads the process list once, then reloads it every three seconds until the
 * coroutine is cancelled or an IO error occurs.
 */
package com.zenrimex.core.ui.main

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.zenrimex.core.R

import java.io.IOException

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay

internal suspend fun runTaskRefreshLoop(
    viewModel: TaskScreenViewModel,
    snackBarHostState: SnackbarHostState,
    context: Context,
) {
    try {
        viewModel.connectToPCWithTCP()
        viewModel.refreshProcess()
        while (true) {
            delay(3.seconds)
            viewModel.refreshProcess()
        }
    } catch (e: IOException) {
        snackBarHostState.showSnackbar(
            e.localizedMessage ?: context.getString(R.string.network_error),
        )
    }
}
