/*
 * Paints an animated backdrop behind composable content: a vertical gradient, a diagonal white
 * sheen, three radial glows blended with Screen, and a field of faint noise dots. An infinite
 * transition supplies a drift value that slides the glows back and forth. All geometry is built in
 * a drawWithCache block from the current size. The palette is picked from the luminance of the
 * theme background, and createNoisePoints supplies the dots from a fixed seed.
 */
package com.zenrimex.core.ui.components

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.random.Random

@Composable
fun HighTechBackground(
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    content: @Composable () -> Unit
) {
    val transition = rememberInfiniteTransition(label = "HighTechBackground")
    // Linear easing over 12 seconds with Reverse repeat makes drift sweep from 0 to 1 and back, so
    // one full cycle takes 24 seconds.
    val drift = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 12_000, easing = Easing { it }),
            repeatMode = RepeatMode.Reverse
        ),
        label = "drift"
    )
    // The palette is dark when the theme background's luminance is below one half, so the
    // background color itself decides it.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f

    // Background gradient and glow colors for dark and light themes.
    val gradientTop = if (isDark) Color(0xFF070A12) else Color(0xFFF7FAFF)
    val gradientMid = if (isDark) Color(0xFF0A1022) else Color(0xFFEEF3FF)
    val gradientBottom = if (isDark) Color(0xFF05070D) else Color(0xFFE9EFFC)

    val glow1 = if (isDark) Color(0xFF4FD2FF) else Color(0xFF0077FF)
    val glow2 = if (isDark) Color(0xFF8A5CFF) else Color(0xFF6A3CFF)
    val glow3 = if (isDark) Color(0xFF00E1B0) else Color(0xFF00A389)

    // Glow alphas drop from the first glow to the third, each a little stronger in dark mode.
    val glowAlpha1 = if (isDark) 0.28f else 0.22f
    val glowAlpha2 = if (isDark) 0.22f else 0.18f
    val glowAlpha3 = if (isDark) 0.16f else 0.14f
    val sheenAlpha = if (isDark) 0.12f else 0.06f

    Box(
        modifier = modifier
            .fillMaxSize()
            .drawWithCache {
                val w = size.width
                val h = size.height
                // Radii scale with the shorter side; on a 1080 by 1920 area they come to 918, 702
                // and 594 pixels.
                val base = minOf(w, h)
                val radius1 = base * 0.85f
                val radius2 = base * 0.65f
                val radius3 = base * 0.55f
                // Because drift.value is read in this cache block, each animation frame rebuilds
                // the cache, this list included; the fixed seed keeps the dots in place between
                // frames.
                val noisePoints = createNoisePoints(this, count = 220, isDark = isDark)
                // With animation off, the value is never read and the glows rest at 0.4, giving
                // baseOffset -0.1.
                val driftValue = if (animate) drift.value else 0.4f
                val baseOffset = driftValue - 0.5f
                // Offsets span plus or minus 5 percent of width and 4 percent of height; for w of
                // 1000 and drift 1, offsetX1 is 0.5 * 1000 * 0.10 = 50 pixels.
                val offsetX1 = baseOffset * w * 0.10f
                val offsetY1 = baseOffset * h * 0.08f

                // Drawing behind keeps the Box content above every layer here, painted in the
                // order gradient, sheen, glows, noise.
                onDrawBehind {
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(gradientTop, gradientMid, gradientBottom),
                            startY = 0f,
                            endY = h
                        )
                    )

                    // Subtle diagonal sheen fading to transparent white at both ends.
                    drawRect(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color(0x00FFFFFF),
                                Color.White.copy(alpha = sheenAlpha),
                                Color(0x00FFFFFF)
                            ),
                            start = Offset(w * 0.10f, h * 0.05f),
                            end = Offset(w * 0.85f, h * 0.55f)
                        )
                    )

                    // The brush center and radius match the circle's, so the gradient fades to
                    // transparent exactly at the circle's edge.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                glow1.copy(alpha = glowAlpha1),
                                Color.Transparent
                            ),
                            center = Offset(w * 0.18f + offsetX1, h * 0.18f + offsetY1),
                            radius = radius1
                        ),
                        radius = radius1,
                        center = Offset(w * 0.18f + offsetX1, h * 0.18f + offsetY1),
                        blendMode = BlendMode.Screen
                    )

                    // The second glow moves against the x offset, travelling opposite the first
                    // one horizontally.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                glow2.copy(alpha = glowAlpha2),
                                Color.Transparent
                            ),
                            center = Offset(w * 0.92f - offsetX1, h * 0.30f + offsetY1),
                            radius = radius2
                        ),
                        radius = radius2,
                        center = Offset(w * 0.92f - offsetX1, h * 0.30f + offsetY1),
                        blendMode = BlendMode.Screen
                    )

                    // The third glow moves at 60 percent of the x offset and against the y offset.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                glow3.copy(alpha = glowAlpha3),
                                Color.Transparent
                            ),
                            center = Offset(
                                w * 0.55f + offsetX1 * 0.6f,
                                h * 0.92f - offsetY1
                            ),
                            radius = radius3
                        ),
                        radius = radius3,
                        center = Offset(
                            w * 0.55f + offsetX1 * 0.6f,
                            h * 0.92f - offsetY1
                        ),
                        blendMode = BlendMode.Screen
                    )

                    // Very light noise dots drawn over the glows.
                    noisePoints.forEach { noise ->
                        drawRect(
                            color = noise.color,
                            topLeft = Offset(noise.x * w, noise.y * h),
                            size = noise.size
                        )
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

/**
 * Positions are stored as fractions from 0 to 1 and scaled to pixels only at draw time.
 */
private fun createNoisePoints(density: Density, count: Int, isDark: Boolean): List<NoisePoint> {
    // The fixed seed gives the same pattern on every call; the order of draws (alpha, then the
    // color choice in dark mode, then x and y) fixes that pattern.
    val random = Random(1337)
    // The size is clamped to at least one pixel, so on a 0.75 density screen the dot is 1 pixel
    // rather than 0.75.
    val pointSizePx = with(density) { 1.dp.toPx() }.coerceAtLeast(1f)
    val pointSize = Size(pointSizePx, pointSizePx)
    val noiseMax = if (isDark) 0.04f else 0.03f
    val noiseMin = if (isDark) 0.01f else 0.008f
    return buildList(count) {
        repeat(count) {
            // coerceIn keeps alpha between noiseMin and noiseMax even if float rounding lands past
            // an end.
            val alpha = (noiseMin + (noiseMax - noiseMin) * random.nextFloat())
                .coerceIn(noiseMin, noiseMax)
            // In dark mode each dot is white or black at random, with black dimmed to 60 percent
            // of alpha.
            val color = if (isDark) {
                if (random.nextBoolean()) {
                    Color.White.copy(alpha = alpha)
                } else {
                    Color.Black.copy(alpha = alpha * 0.6f)
                }
            } else {
                // Light mode uses only black at 75 percent, so alpha runs from 0.006 to 0.0225.
                Color.Black.copy(alpha = alpha * 0.75f)
            }
            add(
                NoisePoint(
                    x = random.nextFloat(),
                    y = random.nextFloat(),
                    size = pointSize,
                    color = color
                )
            )
        }
    }
}
