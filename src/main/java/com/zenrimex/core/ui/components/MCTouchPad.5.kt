package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenrimex.core.ui.theme.LocalAppDarkTheme

// Canvas content of MCActiveGlowOverlay: an outline stroke, plus a gradient fill and a
// white highlight edge unless the pad is transparent.
private fun DrawScope.drawActiveGlow(
    cornerRadius: Dp,
    active: Boolean,
    color: Color,
    alpha: Float,
    transparent: Boolean,
    highlighted: Boolean,
) {
    val radiusPx = cornerRadius.toPx()
    val radius = CornerRadius(radiusPx, radiusPx)
    val outlineWidth = (if (active) 2.dp else 1.1.dp).toPx()
    // Only the idle outline is scaled by alpha; the active outline always uses 0.95 regardless of
    // alpha.
    drawRoundRect(
        color = color.copy(alpha = if (active) 0.95f else 0.45f * alpha),
        cornerRadius = radius,
        style = Stroke(outlineWidth),
    )
    if (!transparent) {
        drawRoundRect(
            brush = Brush.linearGradient(
                listOf(color.copy(alpha = if (active) 0.28f else 0.15f), color.copy(alpha = 0.04f)),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            ),
            cornerRadius = radius,
        )
        drawRoundRect(
            brush = Brush.linearGradient(
                listOf(
                    Color.White.copy(alpha = if (highlighted) 0.35f else 0.16f),
                    Color.White.copy(alpha = 0.04f),
                ),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            ),
            cornerRadius = radius,
            style = Stroke(1.dp.toPx()),
        )
    }
}

@Composable
public fun MCTouchPadView(parentSizePixel: IntSize, mcTouchPad: MCTouchPad, forceTransparent: Boolean = false) {
    val density = LocalDensity.current
    // Parent size arrives in pixels and is converted to dp before scaling by the pad's ratios, so
    // a 1000px parent at density 2.5 and mWidth 0.5 gives a 200dp pad.
    val padWidth = with(density) { parentSizePixel.width.toDp() } * mcTouchPad.mWidth
    val padHeight = with(density) { parentSizePixel.height.toDp() } * mcTouchPad.mHeight
    val offsetX = with(density) { parentSizePixel.width.toDp() } * mcTouchPad.mx
    val offsetY = with(density) { parentSizePixel.height.toDp() } * mcTouchPad.my
    // Corner radius is 12% of the shorter side, never below 20dp: a 300x100dp pad gets 12dp,
    // raised to 20dp, while a 400x250dp pad gets 30dp.
    var baseShape = (if (padWidth < padHeight) padWidth else padHeight) * 0.12f
    if (baseShape <= 20.dp) {
        baseShape = 20.dp
    }
    val primaryColor = MaterialTheme.colorScheme.primary
    var gestureEffectState by remember { mutableStateOf(TouchPadGestureEffectState()) }
    val darkTheme = LocalAppDarkTheme.current
    // Forced transparency is styled like a dark surface even in light theme.
    val useDarkSurface = darkTheme || forceTransparent
    val glowAlpha = if (useDarkSurface) 0.9f else 1.0f
    val accentColor: Color? = when (gestureEffectState.gesture) {
        GestureKind.Tap -> MaterialTheme.colorScheme.secondary
        GestureKind.Cursor -> MaterialTheme.colorScheme.primary
        GestureKind.Scroll -> MaterialTheme.colorScheme.tertiary
        GestureKind.Drag -> MaterialTheme.colorScheme.error
        GestureKind.Idle -> null
    }
    val padShape = RoundedCornerShape(baseShape)

    Box(
        modifier = Modifier.size(padWidth, padHeight).offset(offsetX, offsetY).clip(padShape)
            .pointerInput(Unit) {
                awaitPointerEventScope { touchPadGestureLoop { gestureEffectState = it } }
            },
        contentAlignment = Alignment.TopStart
    ) {
        TouchPadSciFiBackground(
            Modifier.fillMaxSize(),
            gestureEffectState,
            useDarkSurface,
            forceTransparent,
            baseShape,
            darkTheme,
            !forceTransparent,
            accentColor
        )
        // Declared after the background so the glow is drawn above it.
        MCActiveGlowOverlay(
            Modifier.matchParentSize(),
            gestureEffectState.isActive,
            baseShape,
            primaryColor,
            glowAlpha,
            forceTransparent)
        // The gesture badge is shown only on an opaque pad.
        if (!forceTransparent) {
            Box(modifier = Modifier.fillMaxSize().padding(top = 8.dp), contentAlignment = Alignment.TopCenter) {
                GestureSymbolBadge(kind = gestureEffectState.gesture)
            }
        }
    }
}
