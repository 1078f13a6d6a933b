/*
 * Turns PhotoUploader status callbacks into Compose state and snackbar messages. onUploadBegin
 * resets progress to 0 and raises the begin flag, and onProgress then writes each reported value.
 * The three end callbacks (camera launch failure, success and upload failure) each clear the flag
 * and show a dismissible snackbar from a coroutine in the given scope. The success message is
 * shown with Long duration, while both failure messages stay until dismissed.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenrimex.core.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemoteDesktopUploadListener(
    val uploadProgressDelegate: MutableIntState,
    val scope: CoroutineScope,
    val uploadBeginDelegate: MutableState<Boolean>,
    val snackBarHostState: SnackbarHostState,
    val context: Context
) : PhotoUploader.StatusListener {
    override fun onProgress(progress: Int) {
        // The value is stored as given and is not clamped to any range here.
        uploadProgressDelegate.intValue = progress
    }

    override fun onCameraLaunchFailed() {
        uploadBeginDelegate.value = false
        // showSnackbar suspends until the snackbar closes, so it runs in a launched coroutine
        // rather than blocking the callback.
        scope.launch {
            snackBarHostState.showSnackbar(
                message = context.getString(R.string.take_photo_permission_request_failed),
                withDismissAction = true,
                duration = SnackbarDuration.Indefinite
            )
        }
    }

    override fun onUploadBegin() {
        // Progress is reset before the flag is raised, so a new upload does not start by showing
        // the previous upload's last progress value.
        uploadProgressDelegate.intValue = 0
        uploadBeginDelegate.value = true
    }

    override fun onSuccess() {
        uploadBeginDelegate.value = false
        scope.launch {
            snackBarHostState.showSnackbar(
                message = context.getString(R.string.upload_success),
                withDismissAction = true,
                duration = SnackbarDuration.Long
            )
        }
    }

    override fun onUploadFailed() {
        uploadBeginDelegate.value = false
        scope.launch {
            snackBarHostState.showSnackbar(
                message = context.getString(R.string.upload_failed),
                withDismissAction = true,
                duration = SnackbarDuration.Indefinite
            )
        }
    }
}
