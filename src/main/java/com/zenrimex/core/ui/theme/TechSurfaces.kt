/*
 * Builds the translucent panel look used across the UI from the Material color scheme: brush
 * pairs, a boxed panel, an embedded fill color and two background modifiers. The composable parts
 * read theme colors and remember brushes or draw lambdas keyed on those colors, so a theme change
 * rebuilds them. The modifiers use composed so they can read the theme, the density and
 * LocalAppDarkTheme. Their size-dependent geometry is built inside drawWithCache, which reruns
 * when the laid-out size changes. Dark mode swaps which surface color starts each gradient and,
 * for the canvas, uses fixed dark colors instead of the theme's.
 */
package com.zenrimex.core.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun rememberSciFiPanelBrushes(): SciFiPanelBrushes {
    val colors = MaterialTheme.colorScheme
    val base = colors.surface
    val variant = colors.surfaceVariant
    // Keyed on the two surface colors, so recomposition reuses the same Brush until the theme
    // changes.
    val background = remember(base, variant) {
        Brush.linearGradient(
            colors = listOf(
                variant.copy(alpha = 0.86f),
                base.copy(alpha = 0.96f)
            )
        )
    }
    // Keys are only primary and tertiary, the two colors this gradient reads.
    val border = remember(colors.primary, colors.tertiary) {
        Brush.linearGradient(
            colors = listOf(
                colors.primary.copy(alpha = 0.45f),
                colors.tertiary.copy(alpha = 0.25f),
                colors.primary.copy(alpha = 0.30f)
            )
        )
    }
    return SciFiPanelBrushes(background = background, border = border)
}

@Composable
fun SciFiPanel(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(16.dp),
    backgroundBrush: Brush,
    borderBrush: Brush,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    overlayColor: Color? = null,
    overlayAlpha: Float = 0.18f,
    content: @Composable () -> Unit
) {
    // Tints the drawn content with the optional overlay color
    val overlayDrawer: CacheDrawScope.() -> DrawResult = remember(overlayColor, overlayAlpha) {
        {
            onDrawWithContent {
                // Content is drawn first, so the tint rect lands on top of the children rather
                // than under them.
                drawContent()
                if (overlayColor != null) {
                    drawRect(color = overlayColor.copy(alpha = overlayAlpha))
                }
            }
        }
    }
    // Order matters: clip bounds everything after it, and the overlay sits before padding so it
    // spans the full panel, padding area included.
    Box(
        modifier = modifier
            .clip(shape)
            .background(backgroundBrush)
            .border(1.dp, borderBrush, shape)
            .drawWithCache(overlayDrawer)
            .padding(contentPadding)
    ) {
        content()
    }
}

@Composable
fun techEmbeddedPanelColor(alpha: Float = 0.34f): Color {
    // Only the alpha varies; the default of 0.34 gives a faint surfaceVariant wash.
    return MaterialTheme.colorScheme.surfaceVariant.copy(alpha = alpha)
}

fun Modifier.techGlassPanel(
    cornerRadius: Dp = 18.dp,
    fillAlpha: Float = 0.30f,
    borderAlpha: Float = 0.28f,
    highlightAlpha: Float = 0.10f,
    borderWidth: Dp = 1.dp
): Modifier = composed {
    val colors = MaterialTheme.colorScheme
    val isDark = LocalAppDarkTheme.current
    val density = LocalDensity.current
    val fillStart = (if (isDark) colors.surface else colors.surfaceVariant).copy(alpha = fillAlpha)
    // The end stop uses 90% of fillAlpha, so with the default 0.30 it fades to 0.27.
    val fillEnd = (if (isDark) colors.surfaceVariant else colors.surface).copy(alpha = fillAlpha * 0.9f)
    val borderColor = colors.primary.copy(alpha = borderAlpha)
    val cornerPx = with(density) { cornerRadius.toPx() }
    val borderPx = with(density) { borderWidth.toPx() }
    // Diagonal fill over a fixed span, independent of the panel size
    val fillBrush = Brush.linearGradient(
        colors = listOf(fillStart, fillEnd),
        start = Offset(0f, 0f),
        end = Offset(1200f, 1200f)
    )
    // Density-converted pixel values are the keys, so a density change also rebuilds the drawer.
    val drawer: CacheDrawScope.() -> DrawResult = remember(cornerPx, highlightAlpha, borderColor, borderPx) {
        {
            // Draws behind content but after the background modifier, so the highlight and border
            // sit over the fill.
            onDrawBehind {
                val highlight = Color.White.copy(alpha = highlightAlpha)
                // Fades from the white highlight at the top-left to transparent at 55% of the
                // width and height.
                val glow = Brush.linearGradient(
                    colors = listOf(highlight, Color.Transparent),
                    start = Offset(0f, 0f),
                    end = Offset(size.width * 0.55f, size.height * 0.55f)
                )
                drawRoundRect(
                    brush = glow,
                    cornerRadius = CornerRadius(cornerPx, cornerPx),
                    blendMode = BlendMode.SrcOver
                )
                // The stroke is centered on the bounds edge and the earlier clip cuts its outer
                // half, so roughly half of borderPx shows.
                drawRoundRect(
                    color = borderColor,
                    cornerRadius = CornerRadius(cornerPx, cornerPx),
                    style = Stroke(width = borderPx)
                )
            }
        }
    }
    // Clipping first keeps the fill and the drawn layers inside the rounded corners.
    this
        .clip(RoundedCornerShape(cornerRadius))
        .background(fillBrush)
        .drawWithCache(drawer)
}

fun Modifier.techControlCanvasBackground(
    isInBuildMode: Boolean,
    gridCellDp: Dp = 24.dp,
    gridLineWidth: Dp = 1.dp
): Modifier = composed {
    val colors = MaterialTheme.colorScheme
    val isDark = LocalAppDarkTheme.current
    val density = LocalDensity.current
    val canvasTop = if (isDark) Color(0xFF070A12) else colors.background
    val canvasBottom = if (isDark) Color(0xFF0D1420) else colors.surface
    val gridStep = with(density) { gridCellDp.toPx().coerceAtLeast(8f) }
    val gridLine = with(density) { gridLineWidth.toPx().coerceAtLeast(1f) }
    // Brushes are built in the cache block from the current size, so they are recreated on resize
    // as well as on key changes.
    val drawer: CacheDrawScope.() -> DrawResult = remember(canvasTop, canvasBottom, colors.primary, isInBuildMode) {
        {
            val width = size.width
            val height = size.height
            val fill = Brush.linearGradient(
                colors = listOf(canvasTop, canvasBottom),
                start = Offset(0f, 0f),
                end = Offset(width, height)
            )
            // Soft primary glow near the upper right, stronger in build mode
            val glow = Brush.radialGradient(
                colors = listOf(colors.primary.copy(alpha = if (isInBuildMode) 0.20f else 0.12f), Color.Transparent),
                center = Offset(width * 0.75f, height * 0.22f),
                radius = minOf(width, height) * 0.9f
            )
            onDrawBehind {
                drawRect(fill)
                // The glow is layered over the full-size gradient fill.
                drawRect(glow, blendMode = BlendMode.SrcOver)
            }
        }
    }
    drawWithCache(drawer)
}
