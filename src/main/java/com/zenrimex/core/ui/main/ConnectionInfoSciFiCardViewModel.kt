/*
 * Keeps the SciFi card's disconnect-dialog flag in a MutableStateFlow that the UI reads through a
 * read-only StateFlow. The request and dismiss methods each replace the value with a copy that has
 * only showDisconnectDialog changed.
 */
package com.zenrimex.core.ui.main

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConnectionInfoSciFiCardViewModel : ViewModel() {
    private val _uiFlags = MutableStateFlow(ConnectionInfoSciFiCardUiFlags())
    val uiFlags: StateFlow<ConnectionInfoSciFiCardUiFlags> = _uiFlags.asStateFlow()

    fun requestDisconnectDialog() {
        _uiFlags.value = _uiFlags.value.copy(showDisconnectDialog = true)
    }

    fun dismissDisconnectDialog() {
        _uiFlags.value = _uiFlags.value.copy(showDisconnectDialog = false)
    }
}
