package com.zenrimex.core

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Config {
    // pureDomain returns the domain without its scheme
    // It will look for double slash //
    // if not found, will start from index 8
    // if found, will start right after the first double slash
    var domain: String = "https://vendor.example"
    val pureDomain: String get() {
        val domainStr = domain
        val protocolStartIndex = domainStr.indexOf("//")
        val startIndex = if (protocolStartIndex == -1) 8 else protocolStartIndex + 2

        // Substring operation to get all characters after the found index
        return domainStr.substring(startIndex)
    }

    fun getAppName(context: Context): String {
        val applicationInfo: ApplicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // labelRes is 0 when the label is a plain string rather than a resource.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
            stringId
        )
    }

    fun isCNVersion(context: Context?): Boolean {
        // A null context gives false.
        return context?.applicationInfo?.packageName?.contains("cn") == true
    }

    fun isPremium(): Boolean {
        return MoApplication.user.isPremium
    }

    /** [isPremium] read as a property, as some callers do. */
    val isPremium: Boolean
        @JvmName("isPremiumNow") get() = isPremium()

    var adsManagerFactory: IAdsManager.Factory? = null

    /**
     * Compose state, so composables reading it recompose when it changes.
     */
    var isSDKInitialized by mutableStateOf(false)

    /** [isSDKInitialized] called as a function, as some callers do. */
    @JvmName("sdkInitialized")
    fun isSDKInitialized() = isSDKInitialized
}
