/*
 * Turns ICE connection state changes into the client's connection status. DISCONNECTED and CLOSED
 * both report Disconnected, and FAILED reports Failed. In each of these three cases isConnected is
 * cleared and data-channel listeners are told the channel is gone. Null and every other state are
 * ignored.
 */
package com.zenrimex.network

import com.zenrimex.core.data.model.ConnectState
import org.webrtc.PeerConnection

fun PeerConnectionClient.handleIceConnectionChange(state: PeerConnection.IceConnectionState?) {
    when (state) {
        PeerConnection.IceConnectionState.DISCONNECTED -> {
            isConnected = false
            connectionEvent.onStatusChanged(
                context,
                ConnectState.Disconnected
            )
            notifyDataChannelDisconnected()
        }

        PeerConnection.IceConnectionState.FAILED -> {
            isConnected = false
            connectionEvent.onStatusChanged(
                context,
                ConnectState.Failed
            )
            notifyDataChannelDisconnected()
        }

        // A closed connection is treated like a disconnect, not a failure.
        PeerConnection.IceConnectionState.CLOSED -> {
            isConnected = false
            connectionEvent.onStatusChanged(
                context,
                ConnectState.Disconnected
            )
            notifyDataChannelDisconnected()
        }

        else -> {}
    }
}
