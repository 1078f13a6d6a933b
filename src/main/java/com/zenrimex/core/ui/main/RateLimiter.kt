/*
 * Drops any call that arrives within delayMillis of the end of the last run.
 */
package com.zenrimex.core.ui.main

class RateLimiter(private val delayMillis: Long) {
    private var lastExecution: Long = 0

    fun execute(block: () -> Unit) {
        if (System.currentTimeMillis() - lastExecution < delayMillis) return
        block()
        lastExecution = System.currentTimeMillis()
    }
}
