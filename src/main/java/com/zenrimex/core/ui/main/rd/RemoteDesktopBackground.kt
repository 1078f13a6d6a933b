package com.zenrimex.core.ui.main.rd

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The area behind the remote desktop video: black while a stream is shown, the theme's surface
 * variant while there is none yet.
 */
@Composable
fun RemoteDesktopBackground(modifier: Modifier = Modifier, hasStream: Boolean) {
    Box(
        modifier = modifier.background(
            if (hasStream) Color.Black else MaterialTheme.colorScheme.surfaceVariant
        )
    )
}
