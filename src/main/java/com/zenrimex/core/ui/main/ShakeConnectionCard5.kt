/*
 * Forwards to MoApplication.shakeConnectionCard, adding no logic of its own.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.MoApplication

private suspend fun shakeConnectionCard4() {
    MoApplication.shakeConnectionCard()
}
