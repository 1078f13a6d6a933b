/*
 * Shows the given message in a snackbar that stays open until the user dismisses it.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

suspend fun showNotSupportedSnackbar(
    snackBarHostState: SnackbarHostState,
    msgNotSupportBth: String
) {
    // showSnackbar suspends until the snackbar is dismissed, so callers wait here.
    snackBarHostState.showSnackbar(
        message = msgNotSupportBth,
        actionLabel = null,
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite,
    )
}
