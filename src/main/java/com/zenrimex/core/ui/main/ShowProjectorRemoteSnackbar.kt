/*
 * Shows the projector remote message in a snackbar that stays until closed.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showProjectorRemoteSnackbar(
    snackBarHostState: SnackbarHostState,
    msgProjectorRemote: String
) {
    // Suspends the caller until dismissal; the close button is the only control, since actionLabel
    // is null.
    snackBarHostState.showSnackbar(
        message = msgProjectorRemote,
        actionLabel = null,
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite
    )
}
