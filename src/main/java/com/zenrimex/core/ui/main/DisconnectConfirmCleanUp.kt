package com.zenrimex.core.ui.main

import android.content.Context
import com.zenrimex.core.MoApplication

/**
 * The disconnect of ConnectionCard's confirm dialog: delegates to MoApplication.cleanUp and
 * suspends until it completes.
 */
internal suspend fun disconnectAll(context: Context) =
    MoApplication.cleanUp(context)
