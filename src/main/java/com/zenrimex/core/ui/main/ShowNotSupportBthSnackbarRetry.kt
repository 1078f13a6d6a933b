/*
 * Shows the given message in a snackbar with a close button and no timeout.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

private suspend fun showNotSupportBthSnackbarRetry(
    snackBarHostState: SnackbarHostState,
    msgNotSupportBth: String
) {
    // The coroutine stays suspended while the snackbar is visible, so callers should launch this
    // rather than await it inline.
    snackBarHostState.showSnackbar(
        message = msgNotSupportBth,
        actionLabel = null,
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite
    )
}
