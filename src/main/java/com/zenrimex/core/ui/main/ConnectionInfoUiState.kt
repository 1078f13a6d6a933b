/*
 * Immutable display snapshot of a connection: its state, transport, optional host name and id, and
 * two texts.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.data.model.ConnectState

internal data class ConnectionInfoUiState(
    val connectState: ConnectState,
    val transport: ConnectionTransport,
    val hostName: String?,
    val hostId: String?,
    val statusText: String,
    val hintText: String,
)
