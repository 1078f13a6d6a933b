/*
 * Suspending entry point that, like the list variant, only calls
 * MoApplication.shakeConnectionCard.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.MoApplication

suspend fun shakeConnectionCardInSheet() {
    MoApplication.shakeConnectionCard()
}
