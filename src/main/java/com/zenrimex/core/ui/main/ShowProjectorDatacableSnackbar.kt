/*
 * Shows the projector data-cable message in a snackbar that remains until dismissed.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showProjectorDatacableSnackbar(
    snackBarHostState: SnackbarHostState,
    msgProjectorDatacable: String
) {
    // Suspends until the user closes it, because Indefinite duration disables the timeout and no
    // action button exists.
    snackBarHostState.showSnackbar(
        message = msgProjectorDatacable,
        actionLabel = null,
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite
    )
}
