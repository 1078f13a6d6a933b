/*
 * Shows the given message in a snackbar that stays until dismissed, suspending the caller.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

private suspend fun showNotSupportBthSnackbarDialog(
    snackBarHostState: SnackbarHostState,
    msgNotSupportBth: String
) {
    // If another snackbar is already showing, this call waits for it before displaying; the
    // returned result is discarded.
    snackBarHostState.showSnackbar(
        message = msgNotSupportBth,
        actionLabel = null,
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite
    )
}
