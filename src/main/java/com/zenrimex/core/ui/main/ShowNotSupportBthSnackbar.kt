/*
 * Shows the given message in a snackbar that stays on screen until it is closed.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

private suspend fun showNotSupportBthSnackbar(
    snackBarHostState: SnackbarHostState,
    msgNotSupportBth: String
) {
    // The call suspends until dismissal, since there is no action and no timeout; its result is
    // ignored.
    snackBarHostState.showSnackbar(
        message = msgNotSupportBth,
        actionLabel = null,
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite
    )
}
