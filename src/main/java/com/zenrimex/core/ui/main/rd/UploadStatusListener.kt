/*
 * Turns PhotoUploader status callbacks into Compose state and snackbars. onUploadBegin resets
 * progress to 0 and raises the uploadBegin flag, and onProgress updates the shared progress value.
 * Each terminal callback (camera launch failure, success, upload failure) clears the flag and
 * launches a coroutine in the given scope to show a message. The coroutine is needed because
 * showSnackbar suspends, while these callbacks are plain functions.
 */
package com.zenrimex.core.ui.main.rd

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.PhotoUploader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UploadStatusListener(
    private val uploadProgress: MutableIntState,
    private val scope: CoroutineScope,
    private val uploadBegin: MutableState<Boolean>,
    private val snackBarHostState: SnackbarHostState,
    private val context: Context
) : PhotoUploader.StatusListener {
    override fun onProgress(progress: Int) {
        // The value is stored as given, with no clamping to any range here.
        uploadProgress.intValue = progress
    }

    override fun onCameraLaunchFailed() {
        uploadBegin.value = false
        // Failure messages stay Indefinite until dismissed, whereas success uses Long and times
        // out on its own.
        scope.launch {
            snackBarHostState.showSnackbar(
                context.getString(R.string.take_photo_permission_request_failed),
                withDismissAction = true,
                duration = SnackbarDuration.Indefinite
            )
        }
    }

    override fun onUploadBegin() {
        // Progress is reset so that a new upload does not start from the previous upload's value.
        uploadProgress.intValue = 0
        uploadBegin.value = true
    }

    override fun onSuccess() {
        uploadBegin.value = false
        scope.launch {
            snackBarHostState.showSnackbar(
                context.getString(R.string.upload_success),
                withDismissAction = true,
                duration = SnackbarDuration.Long
            )
        }
    }

    override fun onUploadFailed() {
        uploadBegin.value = false
        scope.launch {
            snackBarHostState.showSnackbar(
                context.getString(R.string.upload_failed),
                withDismissAction = true,
                duration = SnackbarDuration.Indefinite
            )
        }
    }
}
