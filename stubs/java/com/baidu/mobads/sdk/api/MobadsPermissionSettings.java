// Stand-in for the Baidu mobile ads SDK (com.baidu.mobads.sdk.api), which is not served by a public
// registry: only the members the app calls, answering "no ad". The permission flags change nothing.
package com.baidu.mobads.sdk.api;

public final class MobadsPermissionSettings {
    private MobadsPermissionSettings() {
    }

    public static void setPermissionReadDeviceID(boolean allowed) {
    }

    public static void setPermissionLocation(boolean allowed) {
    }

    public static void setPermissionStorage(boolean allowed) {
    }

    public static void setPermissionAppList(boolean allowed) {
    }
}
