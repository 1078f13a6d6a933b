// Stand-in for the Baidu mobile ads SDK (com.baidu.mobads.sdk.api), which is not served by a public
// registry: only the members the app calls, answering "no ad". The stand-in never delivers an ad, so
// no response is ever rendered.
package com.baidu.mobads.sdk.api;

import android.view.View;

public interface ExpressResponse {
    interface ExpressInteractionListener {
        void onAdUnionClick();

        void onAdClick();

        void onAdExposed();

        void onAdRenderSuccess(View adView, float width, float height);

        void onAdRenderFail(View adView, String reason, int code);
    }

    interface ExpressAdDownloadWindowListener {
        void adDownloadWindowShow();

        void adDownloadWindowClose();

        void onADPrivacyClick();

        void onADFunctionClick();

        void onADPermissionShow();

        void onADPermissionClose();
    }

    interface ExpressDislikeListener {
        void onDislikeWindowShow();

        void onDislikeItemClick(String reason);

        void onDislikeWindowClose();
    }

    interface ExpressCloseListener {
        void onAdClose(ExpressResponse response);
    }

    interface AdData {
        String getTitle();
    }

    void render();

    AdData getAdData();

    void setInteractionListener(ExpressInteractionListener listener);

    void setAdPrivacyListener(ExpressAdDownloadWindowListener listener);

    void setAdDislikeListener(ExpressDislikeListener listener);

    void setAdCloseListener(ExpressCloseListener listener);
}
