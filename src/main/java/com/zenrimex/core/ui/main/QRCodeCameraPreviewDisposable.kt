/*
 * Disposable effect result whose disposal performs no cleanup work.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.DisposableEffectResult

internal class QRCodeCameraPreviewDisposable : DisposableEffectResult {
    override fun dispose() {}
}
