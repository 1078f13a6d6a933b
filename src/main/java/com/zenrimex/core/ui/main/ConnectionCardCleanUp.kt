/*
 * Suspends until MoApplication.cleanUp finishes for the given context, returning its result.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import com.zenrimex.core.MoApplication

internal suspend fun cancelConnection(context: Context) =
    MoApplication.cleanUp(context)
