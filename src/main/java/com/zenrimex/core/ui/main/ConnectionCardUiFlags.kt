package com.zenrimex.core.ui.main

/**
 * Compose-only UI flags for card-level dialogs.
 */
data class ConnectionCardUiFlags(
    val showDisconnectDialog: Boolean = false
)
