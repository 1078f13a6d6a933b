/*
 * Screen that shows NumericKeysView inside the app theme. It first applies the keep-screen-on and
 * orientation preferences to the window. The intent's forResult extra switches the view into
 * picker mode.
 */
package com.zenrimex.core.ui.main

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.preference.PreferenceManager
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme

class NumericKeysActivity : KeyboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView
        super.onCreate(savedInstanceState)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to true, so the screen stays on unless the user has turned the setting off.
        val keepScreenOn = sharedPreferences.getBoolean("keep_screen_on", true)
        if (keepScreenOn) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        // A null preference value falls back to "unspecified", which maps to
        // SCREEN_ORIENTATION_USER. Any other unmatched string leaves the requested orientation
        // unchanged.
        val screenOrientation = sharedPreferences.getString("screen_orientation", "unspecified") ?: "unspecified"
        when (screenOrientation) {
            "unspecified" -> requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_USER
            "portrait" -> requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // False when the extra is absent, so the view opens in its normal mode.
        val forResult = intent.getBooleanExtra("forResult", false)
        setContent {
            PCRemoteAndroidTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    NumericKeysView(isPickerMode = forResult)
                }
            }
        }
    }
}
