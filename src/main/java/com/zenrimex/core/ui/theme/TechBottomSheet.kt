/*
 * Renders a modal bottom sheet whose top corners are rounded and whose default drag handle is
 * replaced by one chosen from the style, followed by an optional accent line and then the caller's
 * content. The frosted-glass parts are a blur-behind effect on the dialog window plus a background
 * gradient, top glow and inner border. All of them hang on one local switch, and with that switch
 * off the blur call changes nothing and the column gets only full width. The private modifiers
 * hold no state of their own and redraw from cached brushes.
 */
package com.zenrimex.core.ui.theme

import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import kotlin.math.roundToInt

@Composable
fun TechBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    style: TechBottomSheetStyle = TechBottomSheetStyle(),
    content: @Composable ColumnScope.() -> Unit
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Dp becomes whole pixels because the window blur radius is an Int, so 16.dp at density 2.5
    // gives 40 px.
    val blurRadiusPx = with(density) { style.blurRadius.toPx().roundToInt() }
    // Cross-window blur is currently turned off.
    val crossWindowBlurEnabled = false

    val colorScheme = MaterialTheme.colorScheme
    val isDark = LocalAppDarkTheme.current

    // Only the top corners are rounded, so the sheet sits square against the bottom edge of the
    // screen.
    val sheetShape = RoundedCornerShape(
        topStart = style.cornerRadius,
        topEnd = style.cornerRadius,
        bottomStart = 0.dp,
        bottomEnd = 0.dp
    )

    // Keyed on both colours, so the gradient is rebuilt only when the theme colours change, not on
    // every recomposition.
    val sheetBackgroundBrush = remember(
        colorScheme.surfaceVariant,
        colorScheme.surface
    ) {
        Brush.verticalGradient(
            colors = listOf(
                colorScheme.surfaceVariant.copy(alpha = 0.30f),
                colorScheme.surface.copy(alpha = 0.92f)
            )
        )
    }

    // Fades left to right from half-opaque primary through faint tertiary to fully transparent.
    val headerAccentLine = remember(colorScheme.primary, colorScheme.tertiary) {
        Brush.horizontalGradient(
            colors = listOf(
                colorScheme.primary.copy(alpha = 0.50f),
                colorScheme.tertiary.copy(alpha = 0.18f),
                Color.Transparent
            )
        )
    }

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = sheetState,
        shape = sheetShape,
        containerColor = colorScheme.surface,
        tonalElevation = style.fallbackTonalElevation,
        dragHandle = {},
    ) {
        BlurBehindEffect(
            enabled = crossWindowBlurEnabled,
            radiusPx = blurRadiusPx
        )

        Column(
            modifier = if (crossWindowBlurEnabled) {
                Modifier
                    .fillMaxWidth()
                    .background(sheetBackgroundBrush)
                    .topEdgeGlow(colorScheme.primary, isDark)
                    .glassInnerBorder(colorScheme.primary, style.cornerRadius)
            } else {
                Modifier.fillMaxWidth()
            }
        ) {
            when (style.dragHandleStyle) {
                DragHandleStyle.Material -> {
                    // Material keeps the library handle centred but dims it to 30% of onSurface.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp, bottom = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        BottomSheetDefaults.DragHandle(
                            color = colorScheme.onSurface.copy(alpha = 0.30f)
                        )
                    }
                }

                DragHandleStyle.MinimalPill -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // The 2.dp corner is half the 4.dp height, so both ends of the 36.dp pill
                        // are fully round.
                        Box(
                            modifier = Modifier
                                .width(36.dp)
                                .height(4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(colorScheme.outlineVariant.copy(alpha = 0.72f))
                        )
                    }
                }

                DragHandleStyle.None -> Unit
            }

            if (style.showHeaderGlow) {
                Box(
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(headerAccentLine)
                )
            }

            content()
        }
    }
}

@Composable
private fun BlurBehindEffect(
    enabled: Boolean,
    radiusPx: Int
) {
    // Inside a ModalBottomSheet this view belongs to the sheet's dialog window, which is reached
    // through its parent.
    val dialogView = LocalView.current

    // Keyed on both inputs, so toggling the blur or changing its radius disposes the old setup
    // before applying the new one.
    DisposableEffect(enabled, radiusPx) {
        // If the parent is not a dialog window provider, the window is null and the effect neither
        // sets nor clears anything.
        val window = (dialogView.parent as? DialogWindowProvider)?.window

        if (enabled && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            window.attributes = window.attributes.apply {
                blurBehindRadius = radiusPx
            }
        }

        onDispose {
            if (window != null) {
                // blurBehindRadius only exists from API 31, so the radius is reset only there,
                // while the flag is cleared on every version.
                if (Build.VERSION.SDK_INT >= 31) {
                    window.attributes = window.attributes.apply {
                        blurBehindRadius = 0
                    }
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            }
        }
    }
}

private fun Modifier.topEdgeGlow(
    accent: Color,
    isDark: Boolean
): Modifier = drawWithCache {
    // The glow is slightly stronger on dark themes, at 8% alpha against 5% on light ones.
    val alpha = if (isDark) 0.08f else 0.05f
    // Centred on the top middle with 60% of the width as its radius, so a 400 px wide sheet gets
    // centre (200, 0) and a 240 px radius, fading out before the sides.
    val glow = Brush.radialGradient(
        colors = listOf(
            accent.copy(alpha = alpha),
            Color.Transparent
        ),
        center = Offset(size.width / 2f, 0f),
        radius = size.width * 0.60f
    )
    onDrawBehind {
        drawRect(glow, blendMode = BlendMode.SrcOver)
    }
}

private fun Modifier.glassInnerBorder(
    color: Color,
    cornerRadius: Dp,
    borderAlpha: Float = 0.28f,
    borderWidth: Dp = 1.dp
): Modifier = this.then(
    Modifier.drawWithCache {
        // Sizes are converted inside the cache block, so they are recomputed only when the size or
        // density changes rather than on every draw.
        val radiusPx = cornerRadius.toPx()
        val widthPx = borderWidth.toPx()
        onDrawBehind {
            // The stroke follows the modifier's full bounds with the same radius at all four
            // corners, and it is drawn behind the content.
            drawRoundRect(
                color = color.copy(alpha = borderAlpha),
                cornerRadius = CornerRadius(radiusPx, radiusPx),
                style = Stroke(width = widthPx)
            )
        }
    }
)
