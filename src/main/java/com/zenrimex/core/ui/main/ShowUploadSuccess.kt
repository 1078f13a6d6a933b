/*
 * Reports a successful upload in a dismissible snackbar. Unlike the failure messages it uses Long
 * duration, so it can also close by itself.
 */
package com.zenrimex.core.ui.main

import android.content.Context

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

import com.zenrimex.core.R

suspend fun showUploadSuccess(snackBarHostState: SnackbarHostState, context: Context) {
    snackBarHostState.showSnackbar(
        message = context.getString(R.string.upload_success),
        withDismissAction = true,
        duration = SnackbarDuration.Long
    )
}
