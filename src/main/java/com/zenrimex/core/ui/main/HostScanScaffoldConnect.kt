/*
 * Calls viewModel.onStop, then connects by host ID, invoking onConnected only when a reported
 * state is Authenticated.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import com.zenrimex.core.data.model.ConnectState

internal suspend fun connectHostScanScaffold(
    viewModel: HostScanViewModel,
    context: Context,
    hostId: String,
    onConnected: () -> Unit,
) {
    viewModel.onStop()
    val error = viewModel.connectFromHostID(context, hostId) { connectState ->
        if (connectState == ConnectState.Authenticated) {
            onConnected()
        }
    }
    // A non-null result from connectFromHostID is shown as the host ID error.
    if (error != null) {
        viewModel.setHostIdError(error)
    }
}
