/*
 * Holds the fixed slot contents for HostScanConnectByIdSheet: field label, leading icon, connect
 * indicator and button captions, each built as a composable lambda. Three previews then call the
 * sheet with the same flags and empty callbacks. They differ only in the text, error message and
 * loading flag, showing the normal, error and loading states.
 */
package com.zenrimex.core.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zenrimex.core.R

// Label of the host id field
internal val HostIdLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.remote_host_id))
}

// Leading icon of the host id field
internal val HostIdLeadingIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Computer, contentDescription = null)
}

// Spinner while connecting, search icon otherwise
internal val ConnectIcon: @Composable AnimatedContentScope.(Boolean) -> Unit = { connecting ->
    if (connecting) {
        // This is sized at 18dp with a 2dp stroke so the spinner stays close to icon size when it
        // swaps with the search icon.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
    } else {
        Icon(Icons.Filled.Search, contentDescription = null)
    }
}

/**
 * The RowScope receiver lets this lambda be passed straight in as a button's content slot.
 */
internal val GoButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.go))
}

internal val CancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}

@Preview
@Composable
private fun HostScanConnectByIdSheetPreview() {
    // This shows the idle state: the id is filled in, there is no error, and the loading flag is
    // false.
    HostScanConnectByIdSheet(true, "123456", null, false, {}, {}, {}, {})
}

@Preview
@Composable
private fun HostScanConnectByIdSheetPreviewError() {
    // The empty id paired with an error string shows how the validation message is displayed.
    HostScanConnectByIdSheet(true, "", "Host ID cannot be empty", false, {}, {}, {}, {})
}

@Preview
@Composable
private fun HostScanConnectByIdSheetPreviewLoading() {
    // The loading flag is true here, so the spinner appears in place of the search icon.
    HostScanConnectByIdSheet(true, "987654", null, true, {}, {}, {}, {})
}
