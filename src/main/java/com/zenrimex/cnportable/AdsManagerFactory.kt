/*
 * Supplies a fresh AdsManager per activity to the core layer and runs SDK initialization once when
 * the factory is constructed.
 */
package com.zenrimex.cnportable

import android.app.Activity
import android.content.Context

import com.zenrimex.core.IAdsManager

class AdsManagerFactory(context: Context, onSDKInitialized: () -> Unit) : IAdsManager.Factory {
    override fun create(activity: Activity): IAdsManager {
        return AdsManager()
    }
    init {
        AdsManager.init(context, onSDKInitialized)
    }
}
