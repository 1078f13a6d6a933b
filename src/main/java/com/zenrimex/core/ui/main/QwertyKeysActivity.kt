/*
 * Shows the QWERTY key view full screen in a Compose surface after applying two stored
 * preferences. onCreate reads the default shared preferences: "keep_screen_on", which defaults to
 * true, sets the keep-screen-on window flag, and "screen_orientation" picks the requested
 * orientation. The "forResult" intent extra is then passed to QwertyKeysView as picker mode.
 */
package com.zenrimex.core.ui.main

import android.annotation.SuppressLint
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

class QwertyKeysActivity : KeyboardActivity() {
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // forces the decor view to be created before the activity is set up
        window.decorView

        super.onCreate(savedInstanceState)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        if (sharedPref.getBoolean("keep_screen_on", true)) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        // A null string falls back to "unspecified", which maps to the user's orientation setting;
        // any other unknown value matches no branch and leaves the orientation as it was.
        when (sharedPref.getString(
            "screen_orientation",
            "unspecified"
        ) ?: "unspecified") {
            "unspecified" -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }

            "portrait" -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            "landscape" -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }

        // This is false when the extra is absent, so the view opens in normal mode.
        val forResult = intent.getBooleanExtra("forResult", false)

        setContent {
            PCRemoteAndroidTheme {
                // A surface container using the 'background' color from the theme
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    QwertyKeysView(
                        isPickerMode = forResult
                    )
                }
            }
        }
    }
}
