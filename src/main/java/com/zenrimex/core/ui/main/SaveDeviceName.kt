/*
 * Renames this host through the shared HTTP client, then stores the name under "mydevice_name".
 */
package com.zenrimex.core.ui.main

import android.content.SharedPreferences
import androidx.core.content.edit
import com.zenrimex.core.MoApplication

internal suspend fun saveDeviceName(text: String, pref: SharedPreferences?) {
    MoApplication.httpClient.changeHostAlias(text)

    // pref must not be null here, and nothing is saved if the rename call throws.
    pref!!.edit {
        putString("mydevice_name",text)
    }
}
