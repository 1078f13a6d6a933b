package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.ranges.coerceIn

/**
 * Throws IllegalArgumentException when lower exceeds upper, because coerceIn rejects an empty
 * range.
 */
private fun clamp(value: Float, lower: Float, upper: Float): Float {
    return value.coerceIn(lower, upper)
}

// Full-width column with a settings header on top, followed by the given content.
@Composable
private fun TouchPadSettingsSectionHeader(
    title: String,
    icon: ImageVector,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The header is never expandable, so the content below is always composed, whatever the
        // enabled flag.
        MCSettingsSectionHeader(
            title = title,
            enabled = enabled,
            containerColor = containerColor,
            icon = icon,
            expandable = false,
        )
        content()
    }
}
