/*
 * Full-screen activity that shows PictureProjectorScreen for the picture paths and starting index
 * passed in its launching Intent, and closes itself when the screen's callback fires.
 */
package com.zenrimex.core.ui.projector

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme

class PictureProjectorActivity : ComponentActivity() {
    companion object {
        /**
         * Intent extra keys that the launcher must use: an Int index and a String array of paths.
         */
        const val PIC_INDEX = "pic_index"
        const val PIC_PATHS = "pic_paths"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to the first picture when no index is given.
        val index = intent.getIntExtra(PIC_INDEX, 0)
        val paths: Array<out String>? = intent.getStringArrayExtra(PIC_PATHS)

        setContent {
            PCRemoteAndroidTheme {
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // A missing paths extra becomes an empty list rather than null.
                    PictureProjectorScreen(index, paths?.asList() ?: emptyList()) {
                        finish()
                    }
                }
            }
        }


    }
}
