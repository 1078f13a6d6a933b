/*
 * A disposal result with an empty dispose, so nothing is released when the effect leaves.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.DisposableEffectResult

object MoreOptionsDisposableEffect : DisposableEffectResult {
    override fun dispose() {

    }

}
