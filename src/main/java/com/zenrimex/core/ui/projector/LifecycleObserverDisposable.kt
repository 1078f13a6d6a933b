/*
 * Detaches a lifecycle observer when a Compose DisposableEffect leaves composition or restarts, by
 * removing it from the owner's lifecycle.
 */
package com.zenrimex.core.ui.projector

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,

    private val observer: LifecycleEventObserver
) :
    DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
