package com.zenrimex.core.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenrimex.core.ui.theme.LocalAppDarkTheme

// Draws the sci-fi background of the touch pad: gradient layers, a gesture tint wash,
// an optional grid and an outline.
@Composable
private fun TouchPadSciFiBackground(
    modifier: Modifier = Modifier,
    state: TouchPadGestureEffectState,
    isTransparent: Boolean,
    fullyTransparent: Boolean = false,
    cornerRadius: Dp,
    showTouchEffect: Boolean = true,
    showGrid: Boolean = true,
    gestureTint: Color? = null
) {
    val colorScheme = MaterialTheme.colorScheme
    val isDark = LocalAppDarkTheme.current
    val lightTheme = !isDark
    val accentBase = if (lightTheme) Color(0.07f, 0.42f, 0.96f) else colorScheme.primary
    val accentBase1 = if (lightTheme) Color(0.0f, 0.55f, 1.0f) else colorScheme.tertiary.copy(alpha = 0.95f)
    val gridColor =
        if (lightTheme) colorScheme.primary.copy(alpha = 0.65f) else colorScheme.primary.copy(alpha = 0.55f)
    val baseSurface = if (lightTheme) Color(0.94f, 0.96f, 1.0f) else colorScheme.surface
    // Transparent mode lowers only the surface alpha (0.55 light, 0.35 dark) so content behind the
    // pad shows through. Otherwise the surface is opaque.
    val targetSurfaceAlpha = if (isTransparent) (if (lightTheme) 0.55f else 0.35f) else 1f
    val surfaceColor = baseSurface.copy(alpha = targetSurfaceAlpha)

    Canvas(modifier = modifier) {
        val cornerRadiusPx = cornerRadius.toPx()
        val cornerRadiusValue = CornerRadius(cornerRadiusPx)
        // Touch location is normalized. Clamping keeps it inside the pad, e.g. x 0.5 on a 400px
        // width gives 200px.
        val touchX = clamp(state.touchLocation.x, 0f, 1f) * size.width
        val touchY = clamp(state.touchLocation.y, 0f, 1f) * size.height
        Offset(touchX, touchY)
        val pulseAlpha = 0.9f

        if (!fullyTransparent) {
            // The diagonal gradient fades to 90% of the surface alpha, e.g. 0.55 to 0.495 toward
            // the bottom-right corner.
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(surfaceColor, surfaceColor.copy(alpha = surfaceColor.alpha * 0.9f)),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height)
                ),
                cornerRadius = cornerRadiusValue
            )
        }

        // The tint wash is drawn after the surface so it sits on top. It shows only while a
        // gesture is active, at a fixed 15% alpha whatever the tint's own alpha.
        if (!fullyTransparent) {
            gestureTint?.let { tint ->
                if (state.isActive) {
                    drawRoundRect(
                        color = tint.copy(alpha = 0.15f),
                        cornerRadius = cornerRadiusValue
                    )
                }
            }
        }

        // Dark theme only: a soft-light highlight, then a multiply shadow starting at 25%/15% of
        // the size, darkening toward the bottom-right.
        if (!lightTheme && !fullyTransparent) {
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = if (isTransparent) 0.05f else 0.14f),
                        Color.Black.copy(alpha = 0.5f)
                    ),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height)
                ),
                cornerRadius = cornerRadiusValue,
                blendMode = BlendMode.Softlight
            )
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = if (isTransparent) 0.3f else 0.38f)
                    ),
                    start = Offset(size.width * 0.25f, size.height * 0.15f),
                    end = Offset(size.width, size.height)
                ),
                cornerRadius = cornerRadiusValue,
                blendMode = BlendMode.Multiply
            )
        }

        if (showGrid) {
            val gridSteps = 12
            val spacingX = size.width / gridSteps
            val spacingY = size.height / gridSteps
            val baseGridAlpha = if (lightTheme) 0.45f else 0.2f
            // All-or-nothing boost added only while the touch effect is shown and a gesture is
            // active, e.g. light vertical lines go 0.45 to 0.8.
            val proximityAlpha =
                if (lightTheme) 0.35f * (if (showTouchEffect && state.isActive) 1f else 0f)
                else 0.28f * (if (showTouchEffect && state.isActive) 1f else 0f)
            val gridStrokeWidthVertical = if (lightTheme) 1.6f else 1f
            val gridStrokeWidthHorizontal = if (lightTheme) 1.2f else 0.85f
            val verticalLineColor = if (lightTheme) gridColor.copy(alpha = 0.9f) else gridColor
            val horizontalLineColor = if (lightTheme) accentBase.copy(alpha = 0.9f) else accentBase
            // A zero-sized canvas gives zero spacing, which would stack every line at the origin,
            // so the grid is skipped.
            if (spacingX > 0f && spacingY > 0f) {
                // The inclusive range draws 13 lines including both edges, e.g. width 600 gives x
                // = 0, 50, ..., 600.
                for (i in 0..gridSteps) {
                    val x = spacingX * i
                    val alpha = baseGridAlpha + proximityAlpha
                    drawLine(
                        color = verticalLineColor.copy(alpha = alpha),
                        start = Offset(x, 0f),
                        end = Offset(x, size.height),
                        strokeWidth = gridStrokeWidthVertical
                    )
                }
                for (i in 0..gridSteps) {
                    val y = spacingY * i
                    // Horizontal lines are dimmer, e.g. dark and active: (0.2 + 0.28) * 0.75 =
                    // 0.36.
                    val alpha = (baseGridAlpha + proximityAlpha) * (if (lightTheme) 0.9f else 0.75f)
                    drawLine(
                        color = horizontalLineColor.copy(alpha = alpha),
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = gridStrokeWidthHorizontal
                    )
                }
            }
        }

        // The outline is drawn last and always, even when fully transparent, so the pad bounds
        // stay visible.
        drawRoundRect(
            color = colorScheme.primary.copy(alpha = if (lightTheme) 0.75f else pulseAlpha),
            cornerRadius = cornerRadiusValue,
            style = Stroke(width = 1.dp.toPx())
        )
    }
}
