/*
 * Disposal result for a DisposableEffect that unregisters the given lifecycle observer from its
 * owner once the effect ends.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SheetHostObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,

    ) : DisposableEffectResult {
    override fun dispose() {
        // Removal must target the same owner the observer was added to.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
