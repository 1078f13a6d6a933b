/*
 * Logs out through the shared HTTP client on the IO dispatcher, then clears the logging-out flag
 * and dismisses, even when logout throws.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import com.zenrimex.core.MoApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun performLogout(
    context: Context,
    isLoggingOut: androidx.compose.runtime.MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    try {
        withContext(Dispatchers.IO) {
            MoApplication.httpClient.logout(context)
        }
    } catch (_: Throwable) {
        // Ignore
    }
    // withContext has returned to the caller's context by this point, so this write does not run
    // on IO.
    isLoggingOut.value = false
    onDismiss()
}
