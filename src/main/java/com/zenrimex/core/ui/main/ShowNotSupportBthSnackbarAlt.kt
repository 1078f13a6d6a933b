/*
 * Shows the given message in a persistent snackbar that the user can close.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

private suspend fun showNotSupportBthSnackbarAlt(
    snackBarHostState: SnackbarHostState,
    msgNotSupportBth: String
) {
    // With Indefinite duration and no action label, only the dismiss button or another dismissal
    // ends this suspending call.
    snackBarHostState.showSnackbar(
        message = msgNotSupportBth,
        actionLabel = null,
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite
    )
}
