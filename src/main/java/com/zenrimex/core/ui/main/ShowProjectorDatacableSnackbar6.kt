/*
 * Shows the given message in a snackbar that offers a dismiss action.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

private suspend fun SnackbarHostState.showProjectorDatacableSnackbar6(message: String) {
    // The snackbar never times out, so the dismiss action is the user's only way to close it; the
    // result is discarded.
    showSnackbar(
        message,
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite
    )
}
