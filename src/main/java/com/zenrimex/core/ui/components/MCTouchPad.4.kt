package com.zenrimex.core.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mouse
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.Swipe
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenrimex.core.ui.theme.LocalAppDarkTheme

/**
 * Small rounded badge showing an icon and a short label for the current gesture.
 * Nothing is shown while the gesture is idle.
 */
@Composable
private fun GestureSymbolBadge(kind: GestureKind, modifier: Modifier = Modifier) {
    val (icon, label) = when (kind) {
        GestureKind.Tap -> Icons.Filled.TouchApp to "Tap"
        GestureKind.Cursor -> Icons.Filled.Mouse to "Move"
        GestureKind.Scroll -> Icons.Filled.Swipe to "Scroll"
        GestureKind.Drag -> Icons.Filled.OpenWith to "Drag"
        // Returning here leaves the composable without emitting anything, so an idle gesture takes
        // up no layout space.
        GestureKind.Idle -> return
    }
    val scheme = MaterialTheme.colorScheme
    val isDark = LocalAppDarkTheme.current
    val contentColor = if (isDark) scheme.onSurface else scheme.onSurfaceVariant
    val shape = RoundedCornerShape(12.dp)
    // Dark theme uses a more see-through surface (0.62 alpha) than light theme (0.9 alpha).
    val bg = if (isDark) scheme.surface.copy(alpha = 0.62f) else scheme.surfaceVariant.copy(alpha = 0.9f)
    val border = if (isDark) scheme.outlineVariant.copy(alpha = 0.7f) else scheme.outlineVariant.copy(alpha = 0.45f)

    Box(
        modifier = modifier
            .background(bg, shape)
            .border(1.dp, border, shape)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(18.dp),
                tint = contentColor
            )
            Spacer(Modifier.size(8.dp))
            Text(
                text = label,
                color = contentColor,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/**
 * Draws the active glow on a Canvas sized by the modifier, passing every argument and the theme
 * brightness to drawActiveGlow unchanged.
 */
@Composable
private fun MCActiveGlowOverlay(
    modifier: Modifier = Modifier,
    isActive: Boolean,
    cornerRadius: Dp,
    accent: Color,
    intensity: Float = 1f,
    outlineOnly: Boolean = false
) {
    // The composition local has to be read here in composable scope, because the Canvas draw
    // lambda cannot read it.
    val isLight = !LocalAppDarkTheme.current

    Canvas(modifier = modifier) {
        drawActiveGlow(cornerRadius, isActive, accent, intensity, outlineOnly, isLight, this)
    }
}
