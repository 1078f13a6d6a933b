/*
 * Acts as a DisposableEffect result: on dispose it detaches the observer from the owner's
 * lifecycle, so lifecycle events stop arriving.
 */
package com.zenrimex.core.ui.projector

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ScreenProjectorLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
