package com.zenrimex.testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Waits for work of the app's background threads (sockets, WebRTC, coroutines) while running what
 * they post to the main looper.
 */
fun waitUntil(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out waiting until $what")
}
