/*
 * Suspending entry point that forwards to MoApplication.shakeConnectionCard with no extra logic.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.MoApplication

suspend fun shakeConnectionCardInList() {
    MoApplication.shakeConnectionCard()
}
