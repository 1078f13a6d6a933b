/*
 * Undoes an observer registration when a DisposableEffect ends. Its dispose removes the observer
 * from the owner's lifecycle, so no later events reach it.
 */
package com.zenrimex.core.ui.projector

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MediaPickerLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
