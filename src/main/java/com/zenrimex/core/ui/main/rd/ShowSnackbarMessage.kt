/*
 * Suspends until the snackbar showing the message is dismissed or times out.
 */
package com.zenrimex.core.ui.main.rd

import androidx.compose.material3.SnackbarHostState

suspend fun showSnackbarMessage(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}
