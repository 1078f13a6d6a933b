/*
 * Shows the video projector screen full-screen in the app theme, and closes the activity when the
 * screen asks to finish.
 */
package com.zenrimex.core.ui.main

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme

class VideoProjectorActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The surface fills the window and paints the theme's background colour behind the screen.
        setContent {
            PCRemoteAndroidTheme {
                // A surface container using the 'background' color from the theme
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {


                    // The trailing lambda finishes this activity whenever VideoProjectorScreen
                    // invokes it.
                    VideoProjectorScreen {
                        finish()
                    }
                }
            }
        }
    }
}
