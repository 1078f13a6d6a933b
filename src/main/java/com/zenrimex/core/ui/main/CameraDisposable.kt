/*
 * Lets leaving composition end the camera through the view model's onDestroy.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.DisposableEffectResult

class CameraDisposable(private val viewModel: CameraViewModel) :
    DisposableEffectResult {

    override fun dispose() {
        viewModel.onDestroy()
    }
}
