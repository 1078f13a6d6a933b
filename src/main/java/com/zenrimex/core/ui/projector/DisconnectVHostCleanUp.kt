/*
 * Suspending wrapper that hands VHost connection clean-up to MoApplication.
 */
package com.zenrimex.core.ui.projector

import android.content.Context

import com.zenrimex.core.MoApplication

internal suspend fun disconnectVHostCleanUp(context: Context) {
    MoApplication.cleanUpVHostConnection(context)
}
