/*
 * Cleans up after a Compose effect when it leaves composition. It first unregisters the supplied
 * global layout listener from the view's tree observer, then destroys the projector helper if the
 * context resolves to a RemoteDesktopActivity.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import com.zenrimex.core.getActivity

class ProjectorDisposableEffect(
    private val view: View,
    private val globalListener: ViewTreeObserver.OnGlobalLayoutListener,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(globalListener)
        // Release the projector only when hosted by the remote desktop screen
        (context.getActivity() as? RemoteDesktopActivity)?.let {
            // projectorHelper may be null, and then nothing is destroyed.
            it.projectorHelper?.destroy()
        }
    }

}
