/*
 * Holds shared composable lambdas for the connection info card: four button-content slots that lay
 * out an icon, a spacer and a label in a RowScope, and three previews that each build a
 * ConnectionInfoUiState for one ConnectState and render ConnectionInfoSciFiCardContent. Because
 * they are vals in an object, each lambda is created once and the same instance is reused wherever
 * it is passed.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zenrimex.core.R
import com.zenrimex.core.data.model.ConnectState

/**
 * Shared composable lambdas for the connection info card buttons and previews.
 */
object ComposableSingletonsConnectionInfoSciFiCardKt {
    /**
     * Full-width disconnect label: the 16dp icon has no content description because the text
     * beside it already names the action, and the label is allowed to wrap.
     */
    val disconnectButtonContent: @Composable RowScope.() -> Unit = { ->
        Icon(
            Icons.Default.LinkOff,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.disconnect))
    }
    /**
     * Compact disconnect label: it uses a tighter 6dp gap and maxLines = 1, so a narrow button
     * keeps the label on one line.
     */
    val compactDisconnectButtonContent: @Composable RowScope.() -> Unit = { ->
        Icon(
            Icons.Default.LinkOff,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.disconnect), maxLines = 1)
    }
    /**
     * Compact switch label, sized like the compact disconnect content so the two buttons match
     * when they are placed together.
     */
    val switchButtonContent: @Composable RowScope.() -> Unit = { ->
        Icon(
            Icons.Default.SwapHoriz,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.switcher), maxLines = 1)
    }
    /**
     * Connect label, using the same 8dp spacing as the full-width disconnect content.
     */
    val connectButtonContent: @Composable RowScope.() -> Unit = { ->
        Icon(
            Icons.Default.Link,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.main_button_connect))
    }
    /**
     * Disconnected preview: it uses an Unknown transport and null for both optional values, and
     * the three empty lambdas are no-op callbacks.
     */
    val disconnectedPreview: @Composable () -> Unit = {
        val state = ConnectionInfoUiState(
            ConnectState.Disconnected,
            ConnectionTransport.Unknown,
            null,
            null,
            stringResource(ConnectState.toStringId(ConnectState.Disconnected)),
            stringResource(R.string.lostconnection)
        )
        ConnectionInfoSciFiCardContent(state, Modifier, {}, {}, {})
    }
    /**
     * The status text goes through ConnectState.toStringId, so the preview shows the same label
     * the real Connecting state resolves to.
     */
    val connectingPreview: @Composable () -> Unit = {
        val status = stringResource(ConnectState.toStringId(ConnectState.Connecting))
        val state = ConnectionInfoUiState(
            ConnectState.Connecting,
            ConnectionTransport.Wifi,
            "My PC",
            "ABCD-1234",
            status,
            stringResource(R.string.main_progressdlg_content)
        )
        ConnectionInfoSciFiCardContent(state, Modifier, {}, {}, {})
    }
    /**
     * Connected preview over Bluetooth, with sample values and the success message as the
     * secondary text.
     */
    val connectedPreview: @Composable () -> Unit = {
        val status = stringResource(ConnectState.toStringId(ConnectState.Connected))
        val state = ConnectionInfoUiState(
            ConnectState.Connected,
            ConnectionTransport.Bluetooth,
            "Workstation",
            "ZX9-88TT",
            status,
            stringResource(R.string.main_connect_toast_success)
        )
        ConnectionInfoSciFiCardContent(state, Modifier, {}, {}, {})
    }
}
