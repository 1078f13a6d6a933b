// Stand-in for the Baidu mobile ads SDK (com.baidu.mobads.sdk.api), which is not served by a public
// registry: only the members the app calls, answering "no ad". Every load ends in onNoAd, the ad is
// never ready and show() shows nothing.
package com.baidu.mobads.sdk.api;

import android.content.Context;

public class ExpressInterstitialAd {
    /** The code this stand-in reports with onNoAd. */
    public static final int NO_AD_CODE = 0;

    private ExpressInterstitialListener listener;

    public ExpressInterstitialAd(Context context, String adPlaceId) {
    }

    public void setLoadListener(ExpressInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (listener != null) {
            listener.onNoAd(NO_AD_CODE, "no ad");
        }
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}
