/*
 * Shows the given message in a snackbar that offers a dismiss action.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

private suspend fun SnackbarHostState.showNotSupportBthSnackbar7(message: String) {
    // With Indefinite duration, this suspends until the user dismisses the snackbar or the
    // coroutine is cancelled.
    showSnackbar(
        message,
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite
    )
}
