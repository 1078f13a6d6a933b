/*
 * Forwards to the application's connection-card shake from a coroutine context.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.MoApplication

private suspend fun shakeConnectionCard() {
    MoApplication.shakeConnectionCard()
}
