/*
 * Immutable display state of a connection: its state, transport, optional host label, background
 * color and status text.
 */
package com.zenrimex.core.ui.main

import androidx.compose.ui.graphics.Color

import com.zenrimex.core.data.model.ConnectState

internal data class ConnectionUiState(
    val connectState: ConnectState,
    val transport: ConnectionTransport,
    val hostLabel: String?,
    val backgroundColor: Color,
    val statusText: String,
)
