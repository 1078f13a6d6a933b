package com.zenrimex.core.ui.main

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.zenrimex.core.R
import com.zenrimex.network.NetworkTCP

internal suspend fun sendEndTaskRequest(
    tcp: NetworkTCP,
    info: TaskManagerActivity.ProcessInfo,
    snackBarHostState: SnackbarHostState,
    context: Context,
) {
    // Sends command byte 1, the process id, then its name, and then waits for a one-byte reply,
    // apart from the refresh loop's requests on the same connection.
    val success = synchronized(tcp) {
        tcp.send(byteArrayOf(1))
        tcp.sendInteger(info.id)
        tcp.sendString(info.name)
        // A zero reply byte means the process was ended
        tcp.receiveByte() == 0.toByte()
    }
    // Any nonzero reply is reported as failure.
    if (success) {
        snackBarHostState.showSnackbar(context.getString(R.string.end_task_success))
    } else {
        snackBarHostState.showSnackbar(context.getString(R.string.end_task_failed))
    }
}
