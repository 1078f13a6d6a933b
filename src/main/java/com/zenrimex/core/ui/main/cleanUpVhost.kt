/*
 * Suspends while MoApplication.cleanUp runs for the given context.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import com.zenrimex.core.MoApplication

suspend fun cleanUpVhost(context: Context) {
    MoApplication.cleanUp(context)
}
