package com.zenrimex.core.ui.main

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sets lastAuthSucceeded only from the success callback; no path here sets it back to false.
 */
internal suspend fun loginGoogleSignIn(
    viewModel: LoginScreenViewModel,
    activity: Activity,
    lastAuthSucceeded: MutableState<Boolean>
) {
    viewModel.launchGoogleSignIn(activity) {
        // The success callback may arrive off the main thread; update the state on Main.
        CoroutineScope(Dispatchers.Main).launch {
            lastAuthSucceeded.value = true
        }
    }
}
