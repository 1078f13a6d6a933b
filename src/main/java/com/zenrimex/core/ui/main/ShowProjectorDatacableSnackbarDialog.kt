/*
 * Shows the projector data-cable message in a persistent, dismissible snackbar.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

private suspend fun showProjectorDatacableSnackbarDialog(
    snackBarHostState: SnackbarHostState,
    msgProjectorDatacable: String
) {
    // The host queues this behind any visible snackbar; the call returns only after this one is
    // dismissed.
    snackBarHostState.showSnackbar(
        message = msgProjectorDatacable,
        actionLabel = null,
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite
    )
}
