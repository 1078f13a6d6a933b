package com.zenrimex.core.ui.main

import android.app.Activity
import com.zenrimex.core.Config
import com.zenrimex.core.IAdsManager
import com.zenrimex.core.MoApplication

/**
 * Runs [function] after an interstitial ad: premium users, or an app without an ads manager, run
 * it at once; otherwise the ads manager shows its interstitial (or closes at once when none is
 * ready) and [function] runs when it closes.
 */
fun tryLaunchFunctionAfterInterstitialAds(activity: Activity, function: () -> Unit) {
    val adsManager = MoApplication.adsManager
    if (Config.isPremium || adsManager == null) {
        function()
        return
    }
    adsManager.showInterstitialAd(activity, object : IAdsManager.InterstitialListener {
        override fun onClose() {
            function()
        }
    })
}
