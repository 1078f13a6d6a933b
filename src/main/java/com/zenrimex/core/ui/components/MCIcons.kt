package com.zenrimex.core.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icons of the component build panels; image() draws one as a plain Material icon.
 */
enum class MCIcons(private val imageVector: ImageVector) {
    Close(Icons.Filled.Close);

    @Composable
    fun image() {
        Icon(imageVector = imageVector, contentDescription = null)
    }
}
