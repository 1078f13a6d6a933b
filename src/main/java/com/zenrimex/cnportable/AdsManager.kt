/*
 * Serves Baidu SDK ads through IAdsManager: native express feed ads placed in an inflated
 * container, and one express interstitial reused across shows. getBanner returns its wrapped
 * container at once, and the load callbacks later render each response and swap its view into that
 * container. The interstitial is created on the first loadInterstitial, kept in interstitialAd and
 * loaded again whenever it closes. showInterstitialAd stores the caller's listener so that the
 * close callback can reach it. Companion init configures the SDK and must run before any ad is
 * requested.
 */
package com.zenrimex.cnportable

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.preference.PreferenceManager

import com.baidu.mobads.sdk.api.AdSettings
import com.baidu.mobads.sdk.api.BDAdConfig
import com.baidu.mobads.sdk.api.BaiduNativeManager
import com.baidu.mobads.sdk.api.ExpressInterstitialAd
import com.baidu.mobads.sdk.api.ExpressInterstitialListener
import com.baidu.mobads.sdk.api.ExpressResponse
import com.baidu.mobads.sdk.api.MobadsPermissionSettings
import com.baidu.mobads.sdk.api.RequestParameters
import com.zenrimex.core.AdViewWrapper
import com.zenrimex.core.Config
import com.zenrimex.core.IAdsManager
import com.zenrimex.core.MoApplication

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdsManager : IAdsManager {
    /**
     * Held weakly so the manager does not keep an Activity alive; the private loadInterstitial
     * reads it back and returns quietly if it has been cleared.
     */
    private var contextWeakReference: WeakReference<Context>? = null
    /**
     * Opens a fixed web page with a VIEW intent; there is no in-app purchase flow here.
     */
    override fun showIAPPage(context: Context) {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://vendor.example/subscription")
            )
        )
    }

    /**
     * Returns null for premium users; otherwise the wrapper holds an empty container that is only
     * filled once onAdRenderSuccess fires, so callers can add it to their layout straight away.
     */
    override fun getBanner(context: Context, isInline: Boolean, widthDp: Int): AdViewWrapper? {
        if (!needDisplayAds(context)) {
            return null
        }
        // Each call replaces the stored manager, so only the latest banner's manager stays
        // referenced by this instance.
        mBaiduNativeManager = BaiduNativeManager(context, adIDBanner);
        val adContainer: ViewGroup =
            LayoutInflater.from(context).inflate(R.layout.feed_native_listview_item, null) as ViewGroup
        loadExpressFeedAd(adContainer)
        return AdViewWrapperImpl(adContainer)
    }

    private var mBaiduNativeManager: BaiduNativeManager? = null


    /**
     * Sends one express request whose outcome reaches the container only through the listeners
     * bound in bindExpressListeners.
     */
    private fun loadExpressFeedAd(adContainer: ViewGroup) {

        val builder: RequestParameters.Builder = RequestParameters.Builder()
        // The fixed extras are identical on every request; only the first custom extra changes,
        // because the current time in milliseconds is appended to its value.
        val requestParameters: RequestParameters = builder.addExtra("sex", "1")
            .addExtra("page_title", "测试书名").addExtra("page_content_id", "10930484090")
            .addExtra("page_content_category", "一级分类/二级分类")
            .addExtra("page_content_label", "标签1/标签2/标签3")
            .addExtra("fav_book", "这是小说的名称1/这是小说的名称2/这是小说的名称3")
            .addExtra("page_ctnts_l1", "测试一级目录，001").addExtra("page_chptr_num", "12345")
            .addExtra("page_series_stat", "0").addExtra("page_author_id", "123456")
            .addExtra("page_ctnts_l2", "测试二级目录，2000")
            .addCustExt("cust_Key_这是key", "cust_Value_这是Value" + System.currentTimeMillis())
            .addCustExt("AAAAAAA", "aaaaaa").addCustExt("page_title", "真测试书名").build()

        mBaiduNativeManager?.loadExpressAd(requestParameters, object :
            BaiduNativeManager.ExpressAdListener {
            override fun onNativeLoad(list: List<ExpressResponse>) {
                Log.i("ds", "onNativeLoad:" + list.size)
                if (!list.isEmpty()) {
                    // Listeners are bound before render() so the render-success callback, which
                    // inserts the view, is already attached. If several ads arrive, each success
                    // clears the container, so it ends up showing whichever one rendered last.
                    for (expressAd in list) {
                        bindExpressListeners(adContainer,expressAd)
                        expressAd.render()
                    }
                }
            }

            override fun onVideoDownloadSuccess() {

            }

            override fun onVideoDownloadFailed() {

            }

            // A missing ad or a failed load is only logged; the container stays empty and the
            // wrapper already returned stays blank.
            override fun onNoAd(i: Int, s: String, expressResponse: ExpressResponse) {
                Log.i("ds", "onNoAd reason:$s")
            }

            override fun onNativeFail(i: Int, s: String, expressResponse: ExpressResponse) {
                Log.w("ds", "onLoadFail reason:" + s + "" + "errorCode:" + i)
            }

            override fun onLpClosed() {
                Log.i("ds", "onLpClosed.")
            }
        })
    }

    /**
     * All three handlers that change the UI (render success, dislike and close) act on the same
     * shared container, either replacing or clearing its children.
     */
    private fun bindExpressListeners(
        adContainer: ViewGroup,
        expressAd: ExpressResponse
    ) {
        expressAd.setInteractionListener(object :
            ExpressResponse.ExpressInteractionListener {
            override fun onAdUnionClick() {
                Log.i("ds", "onAdUnionClick")
            }

            override fun onAdClick() {
                Log.i("ds", "onAdClick")
            }

            override fun onAdExposed() {
                Log.i("ds", "onADExposed")
            }

            // The two float sizes are only logged; the view is added with no explicit layout
            // params.
            override fun onAdRenderSuccess(adView: View, float: Float, float2: Float) {
                Log.i("ds", "onAdRenderSuccess: $float, $float2")
                //成功时移除adContainer上所有旧的View，并添加新的View
                adContainer.removeAllViews();
                adContainer.addView(adView)
            }

            // A failed render leaves whatever the container already shows.
            override fun onAdRenderFail(adView: View, s: String, i: Int) {
                Log.i("ds", "onAdRenderFail: $s$i")

            }
        }
        )
        // Download-window and privacy events are only logged.
        expressAd.setAdPrivacyListener(
            object : ExpressResponse.ExpressAdDownloadWindowListener {
                override fun adDownloadWindowShow() {
                    Log.i("ds", "AdDownloadWindowShow")
                }

                override fun adDownloadWindowClose() {
                    Log.i("ds", "adDownloadWindowClose")
                }

                override fun onADPrivacyClick() {
                    Log.i("ds", "onADPrivacyClick")
                }

                override fun onADFunctionClick() {
                    Log.i("ds", "onADFunctionClick")
                }

                override fun onADPermissionShow() {
                    Log.i("ds", "onADPermissionShow")
                }

                override fun onADPermissionClose() {
                    Log.i("ds", "onADPermissionClose")
                }
            })
        val listener: ExpressResponse.ExpressDislikeListener =
            object : ExpressResponse.ExpressDislikeListener {
                override fun onDislikeWindowShow() {
                    Log.i("ds", "onDislikeWindowShow")
                }

                // Clearing the container leaves the slot empty, because no new ad is requested
                // afterwards.
                override fun onDislikeItemClick(s: String) {
                    Log.i("ds", "onDislikeItemClick: $s")
                    Log.i("ds", "Dislike AD title: " + expressAd.adData.title)
                    //不喜欢后移除adContainer上所有旧的View
                    adContainer.removeAllViews();
                }

                override fun onDislikeWindowClose() {
                    Log.i("ds", "onDislikeWindowClose")
                }
            }
        expressAd.setAdDislikeListener(listener)
        expressAd.setAdCloseListener {
            adContainer.removeAllViews();
        }
    }

    /**
     * The context is stored even when returning early, so a later close-triggered reload still has
     * a reference to use.
     */
    override fun loadInterstitial(context: Context) {
        this.contextWeakReference = WeakReference(context)
        Log.e("ds", "premium loadInterstitial")
        // Premium users and sessions with no server connection skip loading entirely.
        if(isPremiumUser(context) || !MoApplication.isConnectedToServer()){
            return
        }
        loadInterstitial()
    }

    private fun loadInterstitial(){
        val context = this.contextWeakReference?.get() ?: return
        if (interstitialAd == null) {
            // Created only once per manager; later calls reuse this instance and its listener.
            interstitialAd = ExpressInterstitialAd(context, adIDInterstitial)
            interstitialAd?.setLoadListener(object : ExpressInterstitialListener {
                // The caller is notified first, then the next ad is loaded at once, so a following
                // showInterstitialAd can find isReady true without another loadInterstitial call.
                override fun onAdClose() {
                    Log.e("ds","interstitialAd onAdClose")
                    interstitialListener?.onClose()
                    interstitialAd?.load()
                }

                override fun onADLoaded() {
                    Log.e("ds","interstitialAd onADLoaded")
                }

                override fun onAdClick() {
                    Log.e("ds","interstitialAd onAdClick")
                }

                // Failures are only logged and there is no retry; the ad stays not ready until
                // loadInterstitial runs again or a close triggers a reload.
                override fun onAdFailed(p0: Int, p1: String?) {
                    Log.e("ds","interstitialAd onAdFailed")
                }

                override fun onNoAd(p0: Int, p1: String?) {
                    Log.e("ds","interstitialAd onNoAd")
                }

                override fun onADExposed() {
                    Log.e("ds","interstitialAd onADExposed")
                }

                override fun onADExposureFailed() {
                    Log.e("ds","interstitialAd onADExposureFailed")
                }

                override fun onAdCacheSuccess() {
                    Log.e("ds","interstitialAd onAdCacheSuccess")
                }

                override fun onAdCacheFailed() {
                    Log.e("ds","interstitialAd onAdCacheFailed")
                }

                override fun onLpClosed() {
                    Log.e("ds","interstitialAd onLpClosed")
                }

            })
        }
        // An ad that is already ready is kept rather than replaced by a new load.
        if(interstitialAd?.isReady == true){
            return
        }
        Log.e("ds","interstitialAd loadAd")
        interstitialAd?.load()
    }

    /**
     * Callers get onClose either immediately, when there is no ad, the user is premium or nothing
     * is ready, or later from the ad's onAdClose callback.
     */
    override fun showInterstitialAd(activity: Activity, listener: IAdsManager.InterstitialListener) {
        Log.e("ds", "showInterstitialAd = " + interstitialAd?.isReady)
        if (interstitialAd == null) {
            listener.onClose()
        } else {
            // Stored before the checks and overwritten on each call, so only the most recent
            // caller hears a close.
            interstitialListener = listener
            // The elvis fallback treats a null readiness value as not ready.
            if (needDisplayAds(activity) && interstitialAd?.isReady ?: false) {
                Log.e("ds", "showInterstitialAd showAd")
                interstitialAd?.show()
            } else {
                listener.onClose()
            }
        }
    }

    /**
     * Rewarded ads are unsupported here: showing fails at once, the duration is 0, the ad is never
     * ready and loading does nothing.
     */
    override fun showRewardedAd(
        activity: Activity,
        listener: IAdsManager.RewardedAdListener
    ) {
        listener.onFailedToShow("Not supported")
    }

    override fun getRewardPremiumDurationMinutes(): Long {
        return 0
    }

    override fun isRewardedAdReady(): Boolean {
        return false
    }

    override fun loadRewardedAd(context: Context) {
    }

    /**
     * Wraps the banner container; the lifecycle hooks do nothing, and every read of adView is
     * logged.
     */
    class AdViewWrapperImpl(adView: ViewGroup) : AdViewWrapper {

        override val adView: ViewGroup = adView
            get() {
                Log.e("ds", "AdViewWrapperImpl $field getAdView")
                return field
            }

        override fun resume() {

        }

        override fun pause() {

        }

        override fun destroy() {

        }

    }

    private var interstitialAd: ExpressInterstitialAd? = null
    private var interstitialListener: IAdsManager.InterstitialListener? = null

    /**
     * Shared configuration and SDK setup used by every AdsManager instance.
     */
    companion object {
        private const val ADS_FREE_TIME = "ads_free_time"
        /**
         * Depends only on Config.isPremium; the context argument is not consulted.
         */
        fun needDisplayAds(context: Context): Boolean {
            return !isPremiumUser(context)
        }

        private fun isPremiumUser(context: Context): Boolean {
            return Config.isPremium
        }

        /**
         * Reads a flag from default shared preferences and returns false when it was never
         * written.
         */
        fun isLastTimePremiumUser(context: Context): Boolean {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val lastTimePremiumUser = sharedPref.getBoolean("is_last_time_premium", false)
            Log.e("ds", "isLastTimePremiumUser $lastTimePremiumUser")
            return lastTimePremiumUser
        }

        private const val MILLISECONDS_5_MIN = 300_000

        private val appId = "YOUR_BAIDU_APP_ID"
        val adIDSplash = "YOUR_SPLASH_AD_ID"

        val adIDBanner = "YOUR_BANNER_AD_ID"

        val adIDInterstitial = "YOUR_INTERSTITIAL_AD_ID"

        /**
         * Builds the SDK config with the app id and a listener that only logs, then sets the
         * notification icon and permission flags. onSDKInitialized is not tied to that listener:
         * it is dispatched to the main thread whether initialization succeeds or fails.
         */
        fun init(context: Context, onSDKInitialized: () -> Unit) {
            BDAdConfig.Builder().setAppsid(appId).setBDAdInitListener(object : BDAdConfig.BDAdInitListener{
                override fun success() {
                    Log.e("ds","BDAdInitListener success")
                }

                override fun fail() {
                    Log.e("ds","BDAdInitListener failed")
                }
            }).setDebug(false).build(context).init()

            AdSettings.setNotificationIcon(R.mipmap.ic_launcher)

            // Allows the SDK to read the device ID, location, storage and installed-app list;
            // these flags are set after init() has been called.
            MobadsPermissionSettings.setPermissionReadDeviceID(true)
            MobadsPermissionSettings.setPermissionLocation(true)
            MobadsPermissionSettings.setPermissionStorage(true)
            MobadsPermissionSettings.setPermissionAppList(true)


            CoroutineScope(Dispatchers.Main).launch {
                onSDKInitialized()
            }
        }
    }
}
