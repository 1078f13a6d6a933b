/*
 * Turns PhotoUploader status callbacks into Compose state writes and snackbar messages.
 * onUploadBegin resets progress to 0 and raises the uploadBegin flag, and onProgress stores each
 * reported value. Each ending callback (camera failure, success, upload failure) clears the flag,
 * then launches a coroutine in scope to show its message. The two state holders belong to the
 * composable that created them, so writes here update what it draws.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TouchPadTopBarUploadListener(
    private val uploadProgress: MutableIntState,
    private val scope: CoroutineScope,
    private val uploadBegin: MutableState<Boolean>,
    private val snackBarHostState: SnackbarHostState,
    private val context: Context
) : PhotoUploader.StatusListener {
    override fun onProgress(progress: Int) {
        setUploadProgress(uploadProgress = uploadProgress, progress = progress)
    }

    override fun onCameraLaunchFailed() {
        setUploadBegin(uploadBegin = uploadBegin, beginUpload = false)
        scope.launch {
            showCameraLaunchFailed(snackBarHostState = snackBarHostState, context = context)
        }
    }

    override fun onUploadBegin() {
        // Progress is reset before the flag is raised, so a new upload does not first show the
        // previous upload's value.
        setUploadProgress(uploadProgress = uploadProgress, progress = 0)
        setUploadBegin(uploadBegin = uploadBegin, beginUpload = true)
    }

    override fun onSuccess() {
        setUploadBegin(uploadBegin = uploadBegin, beginUpload = false)
        scope.launch {
            showUploadSuccess(snackBarHostState = snackBarHostState, context = context)
        }
    }

    override fun onUploadFailed() {
        setUploadBegin(uploadBegin = uploadBegin, beginUpload = false)
        scope.launch {
            showUploadFailed(snackBarHostState = snackBarHostState, context = context)
        }
    }
}

private fun setUploadProgress(uploadProgress: MutableIntState, progress: Int) {
    uploadProgress.intValue = progress
}

private fun setUploadBegin(uploadBegin: MutableState<Boolean>, beginUpload: Boolean) {
    uploadBegin.value = beginUpload
}
