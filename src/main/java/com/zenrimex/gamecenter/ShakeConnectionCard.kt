/*
 * Forwards to MoApplication.shakeConnectionCard as a suspend function, so callers need a
 * coroutine.
 */
package com.zenrimex.gamecenter

import com.zenrimex.core.MoApplication

suspend fun runShakeConnectionCard() {
    MoApplication.shakeConnectionCard()
}
