/*
 * Creates an ads manager for the activity through the factory and stores it in
 * MoApplication.adsManager.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.IAdsManager
import com.zenrimex.core.MoApplication

internal suspend fun initAdsManager(factory: IAdsManager.Factory, activity: ComMainActivity) {
    val adsManager = factory.create(activity)

    MoApplication.adsManager = adsManager
}
