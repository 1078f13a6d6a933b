/*
 * Cleanup result for a Compose DisposableEffect: on disposal it detaches the global layout
 * listener from the view and, when the context resolves to a RemoteDesktopActivity, destroys that
 * activity's projectorHelper.
 */
package com.zenrimex.core.ui.main.rd

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.main.RemoteDesktopActivity

class ToolbarLayoutDisposable(
    private val view: View,
    private val onGlobalListener: ViewTreeObserver.OnGlobalLayoutListener,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal only takes effect for the same listener instance that was added.
        view.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalListener)
        (context.getActivity() as? RemoteDesktopActivity)?.projectorHelper?.destroy()
    }
}
