// Stand-in for the Baidu mobile ads SDK (com.baidu.mobads.sdk.api), which is not served by a public
// registry: only the members the app calls, answering "no ad".
package com.baidu.mobads.sdk.api;

public final class AdSettings {
    private AdSettings() {
    }

    public static void setNotificationIcon(int resId) {
    }
}
