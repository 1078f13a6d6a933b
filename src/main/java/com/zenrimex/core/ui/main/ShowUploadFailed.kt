/*
 * Reports a failed upload in a dismissible snackbar. The Indefinite duration keeps the message,
 * and this call, waiting until it is dismissed.
 */
package com.zenrimex.core.ui.main

import android.content.Context

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

import com.zenrimex.core.R

suspend fun showUploadFailed(snackBarHostState: SnackbarHostState, context: Context) {
    snackBarHostState.showSnackbar(
        message = context.getString(R.string.upload_failed),
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite
    )
}
