package com.zenrimex.core.ui.main

/**
 * Compose-only UI flags for SciFi card dialogs.
 */
data class ConnectionInfoSciFiCardUiFlags(
    val showDisconnectDialog: Boolean = false
)
