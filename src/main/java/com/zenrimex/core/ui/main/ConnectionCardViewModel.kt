/*
 * Holds the connection card's dialog flags in a private MutableStateFlow and exposes them as a
 * read-only StateFlow. dismissDisconnectDialog replaces the current value with a copy that has the
 * flag cleared.
 */
package com.zenrimex.core.ui.main

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConnectionCardViewModel : ViewModel() {
    private val _uiFlags = MutableStateFlow(ConnectionCardUiFlags())
    val uiFlags: StateFlow<ConnectionCardUiFlags> = _uiFlags.asStateFlow()

    fun dismissDisconnectDialog() {
        _uiFlags.value = _uiFlags.value.copy(showDisconnectDialog = false)
    }
}
