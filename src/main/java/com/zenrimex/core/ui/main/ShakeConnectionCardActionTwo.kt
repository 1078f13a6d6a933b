/*
 * Suspend action that ignores its coroutine scope and just calls MoApplication.shakeConnectionCard
 * on each invocation.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.MoApplication
import kotlinx.coroutines.CoroutineScope

internal class ShakeConnectionCardActionTwo : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        MoApplication.shakeConnectionCard()
    }
}
