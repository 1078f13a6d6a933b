/*
 * Shows a dismissible snackbar saying the photo permission request failed. Because the duration is
 * Indefinite, the call stays suspended until the snackbar is dismissed.
 */
package com.zenrimex.core.ui.main

import android.content.Context

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

import com.zenrimex.core.R

suspend fun showCameraLaunchFailed(snackBarHostState: SnackbarHostState, context: Context) {
    snackBarHostState.showSnackbar(
        message = context.getString(R.string.take_photo_permission_request_failed),
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite
    )
}
