/*
 * Draws a two-thumb range slider with a value marker between the thumbs and a row of labels above
 * it, all in Compose. The caller owns `minValue` and `maxValue` as `MutableState`, which drags
 * write directly, while `value` is only displayed after being clamped between them. Each value is
 * normalised to a 0..1 fraction of `valueRange`, animated with a 180 ms tween and mapped to pixels
 * inside the measured box width less the side insets. Drag handlers rebuild positions from the
 * current state, not the animated fractions, and keep the min thumb left of the marker and the max
 * thumb right of it.
 */
package com.zenrimex.core.ui.main

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import java.util.Locale
import kotlin.math.max

/**
 * Requires `minValue.value <= maxValue.value` on entry, because `coerceIn` throws
 * `IllegalArgumentException` when its lower bound exceeds its upper bound, and both the marker
 * clamp and the drag clamps rely on that order.
 */
@Composable
fun MultiSliderView(
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    minValue: MutableState<Float>,
    maxValue: MutableState<Float>,
    value: Float
) {
    // Holds 100 px only until `onGloballyPositioned` reports the box's real width; that write
    // triggers a recomposition that recomputes every position.
    var sliderWidthPx by remember { mutableIntStateOf(100) }

    // Calculate normalized values (0..1)
    val rangeSize = valueRange.endInclusive - valueRange.start
    // Keeps the fraction divisions finite when the range is empty or reversed, so a range of
    // 5f..5f divides by 0.0001 instead of zero.
    val safeRange = max(rangeSize, 0.0001f)
    // The labels and the marker both use this clamped value, so a live value outside the min and
    // max still appears pinned at a thumb.
    val safeValue = value.coerceIn(minValue.value, maxValue.value)
    // The drag handlers read the latest marker through this, so a live value does not restart
    // them mid-drag.
    val latestSafeValue by rememberUpdatedState(safeValue)

    // Turns state into a track fraction, e.g. range 0..10 with min 2.5 gives 0.25; the coercion
    // keeps out-of-range state drawn at a track end.
    val targetMinN = ((minValue.value - valueRange.start) / safeRange).coerceIn(0f, 1f)
    val targetMaxN = ((maxValue.value - valueRange.start) / safeRange).coerceIn(0f, 1f)
    val targetValueN = ((safeValue - valueRange.start) / safeRange).coerceIn(0f, 1f)

    // Only drawing reads these animated fractions; drag math uses raw state, so the animation lag
    // never feeds back into a drag.
    val animatedMinN by animateFloatAsState(targetMinN, animationSpec = tween(180), label = "minFraction")
    val animatedMaxN by animateFloatAsState(targetMaxN, animationSpec = tween(180), label = "maxFraction")
    val animatedValueN by animateFloatAsState(
        targetValueN,
        animationSpec = tween(180),
        label = "valueFraction"
    )

    // `handleSize` equals the thumb's inner dot size and feeds the drag gap, while `handleRing` is
    // the full thumb box used to centre it on its position.
    val trackHeight = 10.dp
    val sideInset = 12.dp
    val handleSize = 22.dp
    val handleRing = 30.dp

    val density = LocalDensity.current
    // Converted to pixels here so the pointer handlers below can use plain floats without a
    // density scope.
    val sideInsetPx = with(density) { sideInset.toPx() }
    val handleSizePx = with(density) { handleSize.toPx() }

    val gradient = Brush.horizontalGradient(
        colors = listOf(
            MaterialTheme.colorScheme.primary,
            MaterialTheme.colorScheme.tertiary,
            MaterialTheme.colorScheme.primary
        )
    )

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
        shadowElevation = 2.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Formats with `Locale.US` and two decimals, so 0.5 shows as "0.50" with a dot
                // separator whatever the device locale.
                Text(
                    text = stringResource(R.string.multi_slider_min, String.format(Locale.US, "%.2f", minValue.value)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(
                    text = stringResource(R.string.multi_slider_value, String.format(Locale.US, "%.2f", safeValue)),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
                )
                Text(
                    text = stringResource(R.string.multi_slider_max, String.format(Locale.US, "%.2f", maxValue.value)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            // Box positioning uses the width reported here, which covers the inset margins on both
            // sides as well as the usable track.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .onGloballyPositioned { sliderWidthPx = it.size.width },
                contentAlignment = Alignment.CenterStart
            ) {
                // E.g. a 300 px box with 24 px insets leaves 252 px, and a min fraction of 0.25
                // puts `minX` at 24 + 63 = 87 px; the 1 px floor prevents a zero divisor in the
                // drag handlers.
                val usableWidth = max(sliderWidthPx - (sideInsetPx * 2f), 1f)
                val minX = sideInsetPx + (animatedMinN * usableWidth)
                val maxX = sideInsetPx + (animatedMaxN * usableWidth)
                val valueX = sideInsetPx + (animatedValueN * usableWidth)

                // Track
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center)
                        .padding(horizontal = sideInset)
                        .height(trackHeight)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                )

                // Highlighted region between min and max
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = with(density) { minX.toDp() })
                        .width(with(density) { (maxX - minX).toDp() })
                        .height(trackHeight)
                        .clip(CircleShape)
                        .background(gradient)
                        .shadow(
                            6.dp,
                            shape = CircleShape,
                            ambientColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.35f),
                            spotColor = Color.Transparent
                        )
                )

                // Current value marker
                val markerHaloColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)
                // Colours are read here, in composition, because the `Canvas` draw lambda cannot
                // read `MaterialTheme`.
                val markerDotColor = MaterialTheme.colorScheme.onSurface
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                ) {
                    // The marker is centred vertically in the 46 dp canvas and drawn as a
                    // translucent halo with a small solid dot on top.
                    val centerY = size.height / 2f
                    drawCircle(
                        color = markerHaloColor,
                        radius = 8.dp.toPx(),
                        center = Offset(valueX, centerY)
                    )
                    drawCircle(
                        color = markerDotColor,
                        radius = 2.2.dp.toPx(),
                        center = Offset(valueX, centerY)
                    )
                }

                // Min thumb
                MultiSliderThumb(
                    modifier = Modifier
                        .offset(x = with(density) { (minX - (handleRing.toPx() / 2f)).toDp() })
                        .pointerInput(usableWidth) {
                            // `pointerInput` is keyed on `usableWidth`, so a new width restarts
                            // this detector with the fresh value; the marker position instead
                            // comes through `latestSafeValue`, which updates without a restart.
                            detectDragGestures { change, dragAmount ->
                                change.consume()
                                // Starting from the stored min, not the animated `minX`, makes
                                // each drag delta add onto the value the state really holds.
                                val currentX = sideInsetPx + ((minValue.value - valueRange.start) / safeRange * usableWidth)
                                val valuePosX = sideInsetPx + ((latestSafeValue - valueRange.start) / safeRange * usableWidth)
                                val nextXUnclamped = currentX + dragAmount.x
                                val lower = sideInsetPx
                                // Stops the min thumb a quarter handle (5.5 dp) left of the
                                // marker; `max` with `lower` keeps the bounds ordered when the
                                // marker sits near the start, so `coerceIn` cannot throw.
                                val upper = max(valuePosX - (handleSizePx * 0.25f), lower)
                                val nextX = nextXUnclamped.coerceIn(lower, upper)
                                // Maps pixels back to a value, e.g. `nextX` 87 with 24 px inset
                                // and 252 px usable gives 0.25, which is 2.5 in a 0..10 range.
                                val nextN = (nextX - sideInsetPx) / usableWidth
                                val nextValue = valueRange.start + (nextN * safeRange)
                                // The final clamp also keeps the min at or below the current max,
                                // whatever the pixel bounds allowed.
                                minValue.value = nextValue.coerceIn(valueRange.start, maxValue.value)
                            }
                        },
                    ringSize = handleRing,
                    color = MaterialTheme.colorScheme.primary
                )

                // Max thumb
                MultiSliderThumb(
                    modifier = Modifier
                        .offset(x = with(density) { (maxX - (handleRing.toPx() / 2f)).toDp() })
                        .pointerInput(usableWidth) {
                            detectDragGestures { change, dragAmount ->
                                change.consume()
                                val currentX = sideInsetPx + ((maxValue.value - valueRange.start) / safeRange * usableWidth)
                                val valuePosX = sideInsetPx + ((latestSafeValue - valueRange.start) / safeRange * usableWidth)
                                val nextXUnclamped = currentX + dragAmount.x
                                // Mirrors the min thumb's gap to the right of the marker; `minOf`
                                // caps the lower bound at the track's right end so it never passes
                                // `upper`.
                                val lower = minOf(valuePosX + (handleSizePx * 0.25f), sideInsetPx + usableWidth)
                                val upper = sideInsetPx + usableWidth
                                val nextX = nextXUnclamped.coerceIn(lower, upper)
                                val nextN = (nextX - sideInsetPx) / usableWidth
                                val nextValue = valueRange.start + (nextN * safeRange)
                                // Clamps between the current min and the range end, so a max drag
                                // can never cross the min thumb.
                                maxValue.value = nextValue.coerceIn(minValue.value, valueRange.endInclusive)
                            }
                        },
                    ringSize = handleRing,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

/**
 * Draws a translucent ring the size of `ringSize` behind a 22 dp shadowed dot with a white border;
 * the caller's modifier supplies the offset and the drag handling.
 */
@Composable
private fun MultiSliderThumb(
    modifier: Modifier,
    ringSize: Dp,
    color: androidx.compose.ui.graphics.Color
) {
    Box(
        modifier = modifier
            .size(ringSize)
            .background(Color.Transparent),
        contentAlignment = Alignment.Center
    ) {
        // The ring radius is half the box's smaller side, so it fills the `ringSize` square
        // exactly.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawCircle(
                color = color.copy(alpha = 0.22f),
                radius = size.minDimension / 2f
            )
        }

        // Shadow is applied before clipping so it falls outside the circle rather than being cut
        // off by it.
        Box(
            modifier = Modifier
                .size(22.dp)
                .shadow(8.dp, shape = CircleShape)
                .clip(CircleShape)
                .background(color)
                .border(
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.65f)),
                    shape = CircleShape
                )
        )
    }
}

@Preview
@Composable
fun MultiSliderPreview() {
    PCRemoteAndroidPreviewTheme {
    }
}

@Preview
@Composable
fun DarkMultiSliderPreview() {
    PCRemoteAndroidPreviewTheme(true,) {
    }
}
