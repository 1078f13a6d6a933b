/*
 * Suspending wrapper that hands host disconnection to MoApplication.cleanUp.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import com.zenrimex.core.MoApplication

suspend fun disconnectFromHost(context: Context) {
    MoApplication.cleanUp(context)
}
