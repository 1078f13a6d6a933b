/*
 * Hosts the camera screen. It keeps the display awake, shows CameraView in the app theme with
 * finish as its close action, and hides the system bars from inside the composed content.
 */
package com.zenrimex.core.ui.main

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme

class CameraActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag belongs to this activity's window, so it only keeps the screen on while that
        // window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            PCRemoteAndroidTheme {
                CameraView(
                    modifier = Modifier.fillMaxSize(),
                    onClose = ::finish,
                )
            }

            // This call sits inside the setContent lambda, so it runs again whenever this content
            // recomposes.
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        WindowCompat.getInsetsController(window, window.decorView).let { controller ->
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}
