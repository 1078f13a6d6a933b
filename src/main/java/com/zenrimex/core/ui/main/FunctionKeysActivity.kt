/*
 * Shows the function-key screen in Compose after applying the keep-screen-on and orientation
 * preferences. It inherits KeyboardActivity's input bundle and its way of finishing with a result.
 * The forResult launch extra decides whether the view opens in picker mode.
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

class FunctionKeysActivity : KeyboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView
        super.onCreate(savedInstanceState)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // The screen stays on unless this preference is explicitly false. The flag and mask are
        // the same bit, so no other window flag changes.
        val keepScreenOn = sharedPref.getBoolean("keep_screen_on", true)
        if (keepScreenOn) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        // A stored null falls back to unspecified, which maps to the user's rotation choice. Any
        // other unrecognised string matches no branch and leaves requestedOrientation unchanged.
        val orientation = sharedPref.getString("screen_orientation", "unspecified") ?: "unspecified"
        when (orientation) {
            "landscape" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "portrait" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "unspecified" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }

        // Launches without this extra open the view in normal mode rather than picker mode.
        val enableResult = intent.getBooleanExtra("forResult", false)

        setContent {
            PCRemoteAndroidTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    FunctionKeysView(isPickerMode = enableResult)
                }
            }
        }
    }
}
