/*
 * Shows a short "Invalid QR code" snackbar, suspending until the host dismisses it.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

suspend fun showInvalidQrSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "Invalid QR code",
        duration = SnackbarDuration.Short
    )
}
