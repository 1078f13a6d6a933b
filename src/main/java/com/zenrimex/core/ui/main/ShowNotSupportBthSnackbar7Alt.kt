/*
 * Shows the given message in a snackbar that offers a dismiss action.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

private suspend fun SnackbarHostState.showNotSupportBthSnackbar7Alt(message: String) {
    // The call waits behind any snackbar already showing, then suspends until dismissal, because
    // the duration is Indefinite.
    showSnackbar(
        message,
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite
    )
}
