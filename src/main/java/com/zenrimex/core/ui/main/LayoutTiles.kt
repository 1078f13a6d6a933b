/*
 * Computes colors and visual settings for layout tiles and wires a lifecycle hook and a few tile
 * actions for the layouts screen. The two sampling functions reduce an icon bitmap to an average
 * color. One returns a Color and the other a nullable Color, which match the accentColor and
 * containerAccent inputs of visualsForTile. visualsForTile layers that tint with Material surface
 * colors, then picks borders, glow and elevation from the layout state and the selection and focus
 * flags. LayoutTileIcon draws the stored layout icon, or a bundled drawable when no icon is found.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.R

/**
 * Weight given to the accent in blendARGB, so the result is 65% sampled accent and 35% base color.
 */
internal const val ACCENT_MIX_RATIO = 0.65f

// Averages a sparse grid of opaque, mid-luminance pixels and mixes the result into the base color.
internal fun calcAccentBorderColor(baseColor: Color, bitmap: Bitmap?): Color {
    // A null or empty bitmap returns the base color unchanged, before any step math or pixel
    // reads.
    if (bitmap == null || bitmap.width <= 0 || bitmap.height <= 0) {
        return baseColor
    }

    // Each step is the dimension divided by 12, at least 1. A 100 px width gives step 8 and
    // samples x = 0, 8, …, 96 (13 columns). A 5 px width gives step 1, so every column is sampled.
    val sampleSteps = 12
    val stepX = (bitmap.width / sampleSteps).coerceAtLeast(1)
    val stepY = (bitmap.height / sampleSteps).coerceAtLeast(1)

    // Long sums cannot overflow even if every pixel of a large bitmap were sampled.
    var red = 0L
    var green = 0L
    var blue = 0L
    var count = 0L

    for (y in 0 until bitmap.height step stepY) {
        for (x in 0 until bitmap.width step stepX) {
            val pixel = bitmap.getPixel(x, y)
            val pixelAlpha = (pixel ushr 24) and 0xFF
            // Pixels with alpha below 160 are skipped so transparent padding does not drag the
            // average toward black.
            if (pixelAlpha < 160) continue

            val r = (pixel ushr 16) and 0xFF
            val g = (pixel ushr 8) and 0xFF
            val b = pixel and 0xFF
            // Rec. 709 luma weights. Near-black (below 28) and near-white (above 235) pixels are
            // excluded, so outlines and highlights do not wash out the hue.
            val luminance = (0.2126 * r) + (0.7152 * g) + (0.0722 * b)
            if (luminance < 28 || luminance > 235) continue

            red += r.toLong()
            green += g.toLong()
            blue += b.toLong()
            count++
        }
    }

    // When no sampled pixel passes both filters, the base color is kept.
    if (count == 0L) return baseColor

    val accentColor = Color(
        red = (red / count).toInt().coerceIn(0, 255),
        green = (green / count).toInt().coerceIn(0, 255),
        blue = (blue / count).toInt().coerceIn(0, 255),
        alpha = 255
    )
    // blendARGB also mixes alpha, but the next step overwrites it with a fixed 0.85.
    val mixed = ColorUtils.blendARGB(
        baseColor.toArgb(),
        accentColor.toArgb(),
        ACCENT_MIX_RATIO
    )
    return Color(mixed).copy(alpha = 0.85f)
}

// Same sampling as above; the average is clamped in HSL space to keep the tint moderate.
internal fun calcContainerTintColor(bitmap: Bitmap?): Color? {
    if (bitmap == null || bitmap.width <= 0 || bitmap.height <= 0) {
        return null
    }

    val sampleSteps = 12
    val stepX = (bitmap.width / sampleSteps).coerceAtLeast(1)
    val stepY = (bitmap.height / sampleSteps).coerceAtLeast(1)

    var red = 0L
    var green = 0L
    var blue = 0L
    var count = 0L

    for (y in 0 until bitmap.height step stepY) {
        for (x in 0 until bitmap.width step stepX) {
            val pixel = bitmap.getPixel(x, y)
            val pixelAlpha = (pixel ushr 24) and 0xFF
            if (pixelAlpha < 160) continue

            val r = (pixel ushr 16) and 0xFF
            val g = (pixel ushr 8) and 0xFF
            val b = pixel and 0xFF
            val luminance = (0.2126 * r) + (0.7152 * g) + (0.0722 * b)
            if (luminance < 28 || luminance > 235) continue

            red += r.toLong()
            green += g.toLong()
            blue += b.toLong()
            count++
        }
    }

    // Returns null both when nothing passes the filters and when the bitmap is missing, so callers
    // get a single "no tint" signal.
    if (count == 0L) return null

    val avgR = (red / count).toInt().coerceIn(0, 255)
    val avgG = (green / count).toInt().coerceIn(0, 255)
    val avgB = (blue / count).toInt().coerceIn(0, 255)

    val hsl = FloatArray(3)
    ColorUtils.RGBToHSL(avgR, avgG, avgB, hsl)
    // Saturation is clamped to 0.25–0.75 and lightness to 0.3–0.7. For example, a grayish average
    // with saturation 0.05 is raised to 0.25, and a lightness of 0.9 drops to 0.7.
    hsl[1] = hsl[1].coerceIn(0.25f, 0.75f)
    hsl[2] = hsl[2].coerceIn(0.3f, 0.7f)

    return Color(ColorUtils.HSLToColor(hsl))
}

/**
 * Turns base colors, layout state and the selection and focus flags into a TileVisuals. Focus
 * outranks selection for the accent mix and the glow, but selection outranks focus for the
 * elevation blend and the elevation. A tile that is both selected and focused therefore gets the
 * 0.24 mix and the 2.dp elevation.
 */
@Composable
internal fun visualsForTile(
    baseColor: Color,
    focusedColor: Color,
    layoutInfo: LayoutInfo,
    accentColor: Color,
    containerAccent: Color?,
    isSelected: Boolean,
    isFocused: Boolean
): TileVisuals {
    val colorScheme = MaterialTheme.colorScheme
    // Cloud layouts get a side fade of 0.34, and every other state gets 1.
    val sideFade = if (layoutInfo.state == LayoutInfo.LayoutState.Cloud) 0.34f else 1f
    val accentMix = when {
        isFocused -> 0.24f
        isSelected -> 0.20f
        else -> 0.16f
    }
    val mixedBase = if (containerAccent != null) {
        val mixed = ColorUtils.blendARGB(baseColor.toArgb(), containerAccent.toArgb(), accentMix)
        Color(mixed)
    } else {
        baseColor
    }

    // The gradient runs from the start color (22% toward surface, then the elevation blend)
    // through the mixed base to the end color (8% toward surface, then 5% toward surfaceVariant).
    val shadedStart = Color(
        ColorUtils.blendARGB(
            mixedBase.toArgb(),
            colorScheme.surface.toArgb(),
            0.22f
        )
    )
    val shadedEnd = Color(
        ColorUtils.blendARGB(
            mixedBase.toArgb(),
            colorScheme.surface.toArgb(),
            0.08f
        )
    )

    val elevationBlend = when {
        isSelected -> 0.18f
        isFocused -> 0.14f
        else -> 0.1f
    }
    val blendedStart = Color(
        ColorUtils.blendARGB(shadedStart.toArgb(), colorScheme.surface.toArgb(), elevationBlend)
    )
    val blendedEnd = Color(
        ColorUtils.blendARGB(shadedEnd.toArgb(), colorScheme.surfaceVariant.toArgb(), 0.05f)
    )

    val containerColors = listOf(
        blendedStart.copy(alpha = 0.98f),
        mixedBase.copy(alpha = 0.96f),
        blendedEnd.copy(alpha = 0.98f)
    )

    val glowBrush =
        Brush.radialGradient(colors = listOf(focusedColor.copy(alpha = 0.98f), colorScheme.surface.copy(alpha = 0.2f)))

    // Downloading, uploading and removing layouts use inversePrimary in place of the sampled
    // accent. Cloud layouts keep the accent but with 60% of its alpha.
    val baseBorderColor = when (layoutInfo.state) {
        LayoutInfo.LayoutState.Downloading,
        LayoutInfo.LayoutState.Uploading,
        LayoutInfo.LayoutState.Removing -> colorScheme.inversePrimary.copy(alpha = 0.9f)

        else -> accentColor
    }
    val borderColor = if (layoutInfo.state == LayoutInfo.LayoutState.Cloud) {
        baseBorderColor.copy(alpha = baseBorderColor.alpha * 0.6f)
    } else {
        baseBorderColor
    }

    val elevation = when {
        isSelected -> 2.dp
        isFocused -> 10.dp
        else -> 6.dp
    }

    // A focused tile keeps its state border color, and an unfocused one uses the theme primary.
    val selectedBorderColor = if (isFocused) borderColor else colorScheme.primary
    val selectedGlowAlpha = when {
        isFocused -> 0.26f
        isSelected -> 0.12f
        else -> 0f
    }

    return TileVisuals(
        containerBrush = Brush.verticalGradient(containerColors),
        glowBrush = glowBrush,
        borderColor = borderColor,
        elevation = elevation,
        selectedBorderColor = selectedBorderColor,
        selectionGlowAlpha = selectedGlowAlpha,
        sideFade = sideFade
    )
}

@Composable
internal fun LayoutsScreenEffect(
    lifecycleOwner: LifecycleOwner,
    viewModel: LayoutsScreenViewModel,
    context: Context
) {
    // The effect restarts only when lifecycleOwner or viewModel changes. A new context alone keeps
    // the observer built with the earlier one.
    DisposableEffect(lifecycleOwner, viewModel) {
        // addObserver brings a new observer up to the current state. If the owner is already
        // resumed, onResume runs right away as well as on each later resume.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.onResume(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops callbacks after the effect leaves composition or
        // its keys change.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

// Resets the pending tile index, hides the prompt and downloads the layout at the focused index.
private fun onTileDownloadClick(
    context: Context,
    viewModel: LayoutsScreenViewModel,
    resetTileIndex: MutableIntState,
    dialogVisible: MutableState<Boolean>,
    focusedTileIndex: MutableIntState
) {
    playDefaultClickSound(context)
    // Both states are cleared before the lookup, so the prompt closes even when no download
    // starts.
    resetTileIndex.intValue = -1
    dialogVisible.value = false

    // getOrNull turns an out-of-range focused index, such as -1, into null, and no download is
    // started.
    val layoutInfo = viewModel.layoutWorker.layoutList.getOrNull(focusedTileIndex.intValue)
    if (layoutInfo != null) {
        viewModel.layoutWorker.download(context, layoutInfo)
    }
}

@Composable
internal fun LayoutTileIcon(context: Context, layoutInfo: LayoutInfo) {
    // The icon is looked up by the layout's sha1. When it is null, the bundled layout drawable is
    // shown at the same 48 dp size.
    val bitmap = LayoutParser.getIcon(context, layoutInfo.sha1)

    if (bitmap == null) {
        Icon(
            painter = painterResource(R.drawable.layout),
            contentDescription = layoutInfo.name,
            modifier = Modifier.width(48.dp).height(48.dp)
        )
    } else {
        // Clip comes before background, so the secondary color fills a rounded square behind any
        // transparent icon pixels.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = layoutInfo.name,
            modifier = Modifier
                .width(48.dp)
                .height(48.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.secondary)
        )
    }
}
