package com.zenrimex.core.ui.main

import android.content.Context

import com.zenrimex.core.MoApplication

/**
 * Connection clean-up launched from the SciFi connection card.
 */
internal suspend fun cancelConnecting(context: Context) {
    // Uses the same application-wide clean-up as switching to a different host.
    MoApplication.cleanUp(context)
}
