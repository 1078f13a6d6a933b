/*
 * Wraps one message as a suspend function of a CoroutineScope, which it ignores. showSnackbar
 * suspends until the snackbar is dismissed.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

class SnackbarMessage(
    private val snackbarHostState: SnackbarHostState,
    private val message: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar(message = message)
    }
}
