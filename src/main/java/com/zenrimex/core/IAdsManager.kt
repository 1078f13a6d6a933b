package com.zenrimex.core

import android.app.Activity
import android.content.Context

/**
 * Config.adsManagerFactory builds one per Activity. BannerAdView reads MoApplication.adsManager
 * and draws nothing when it is null.
 */
interface IAdsManager {

    /**
     * Loads an interstitial ad.
     *
     * @param context The context to use for loading the ad.
     */
    fun loadInterstitial(context: Context)

    /**
     * Shows an interstitial ad if it has been loaded.
     *
     * @param activity The activity context.
     * @param listener A listener to handle dismissal of the ad.
     */
    fun showInterstitialAd(activity: Activity, listener: InterstitialListener)

    interface InterstitialListener {
        fun onClose()
    }

    /**
     * Loads a rewarded ad.
     *
     * @param context The context to use for loading the ad.
     */
    fun loadRewardedAd(context: Context)

    /**
     * Checks if a rewarded ad is ready to be shown.
     *
     * @return True if the rewarded ad is ready, false otherwise.
     */
    fun isRewardedAdReady(): Boolean

    /**
     * Shows a rewarded ad if it has been loaded.
     *
     * @param activity The activity context.
     * @param listener A listener to handle reward earning and dismissal.
     */
    fun showRewardedAd(activity: Activity, listener: RewardedAdListener)

    // Returns the duration in MINUTES for premium status granted by a rewarded ad
    fun getRewardPremiumDurationMinutes(): Long

    interface RewardedAdListener {
        fun onRewarded()
        fun onDismissed()
        fun onFailedToShow(message: String)
    }

    /**
     * Shows the In-App Purchase (IAP) page.
     *
     * @param context The context to use.
     */
    fun showIAPPage(context: Context)

    /**
     * Gets a banner view.
     *
     * @param context The context to use for creating the banner.
     * @param isInline Whether the banner should be inline with content.
     * @return An AdViewWrapper containing the banner ad, or null when no ads are shown.
     */
    fun getBanner(context: Context, isInline: Boolean, widthDp: Int = 0): AdViewWrapper?

    /**
     * This is a fun interface, so a lambda taking the Activity can be assigned as the factory.
     */
    fun interface Factory {
        fun create(activity: Activity): IAdsManager
    }
}
