/*
 * Turns vertical drags into mouse-wheel steps sent through the shared MComponent.trackPad mouse,
 * and draws a themed scroll bar. Two paths produce the steps. onMotionEvent handles raw
 * MotionEvents while exactly one pointer is tracked in pointerList, sending at most one step per
 * move. MCScrollBarView runs its own Compose gesture loop and sends one step for each 8 dp of
 * accumulated drag. Both paths call mouseWheel(0) and sendData when the finger lifts, and a finger
 * moving up gives +1 in both. The drawn thumb follows the finger's position in the bar, not the
 * number of steps sent.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.view.MotionEvent
import com.zenrimex.utilities.HelperClass
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.core.ui.theme.LocalAppDarkTheme
import kotlin.math.abs

class MCScrollBar : MComponent() {
    /**
     * Each wheel value is set with mouseWheel and then sent with sendData.
     */
    override fun onMotionEvent(context: Context, event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                // mouseWheel(0) is sent only when a single pointer is tracked, so lifting one
                // finger of several sends nothing.
                if (pointerList.size == 1) {
                    trackPad.zenrimexMouse.mouseWheel(0)
                    trackPad.zenrimexMouse.sendData()
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (pointerList.size != 1) {
                    return
                }

                // The first tracked pointer is the reference, and its stored preY is the start of
                // the measured movement.
                val referenceTouch = pointerList.first()

                val index = event.findPointerIndex(referenceTouch.id)
                // The reference pointer is absent from this event, so the move is ignored.
                if (index == -1) return
                // Screen y grows downward, so a finger moving up makes moveY positive.
                val moveY = referenceTouch.preY - event.getY(index)
                val dy = HelperClass.px2dip(moveY)
                // Movements converting to within ±1 send nothing. Anything beyond sends exactly
                // one step of 1 or -1, however far the finger moved. For example, 0.6 sends
                // nothing, and 3.0 sends a single +1.
                if (dy > 1.0f) {
                    trackPad.zenrimexMouse.mouseWheel(1)
                    trackPad.zenrimexMouse.sendData()
                } else if (dy < -1.0f) {
                    trackPad.zenrimexMouse.mouseWheel(-1)
                    trackPad.zenrimexMouse.sendData()
                }
            }
        }

    }
}

/**
 * Draws the scroll bar for mcScrollBar inside a parent of parentSizePixel and sends wheel steps
 * from drags on it.
 */
@Composable
fun MCScrollBarView(
    parentSizePixel: IntSize,
    mcScrollBar: MCScrollBar
) {
    val density = LocalDensity.current

    val parentW = parentSizePixel.width
    val parentH = parentSizePixel.height
    // Sizes and offsets are the parent size in dp times the component's factors. For example, a
    // 1080 px wide parent at density 2.75 is about 392.7 dp, and mWidth 0.1 gives about 39.3 dp.
    val w = mcScrollBar.mWidth * with(density) { parentW.toDp() }
    val h = mcScrollBar.mHeight * with(density) { parentH.toDp() }
    val x = with(density) { parentW.toDp() } * mcScrollBar.mx
    val y = with(density) { parentH.toDp() } * mcScrollBar.my

    val isDarkTheme = LocalAppDarkTheme.current
    val accent = MaterialTheme.colorScheme.primary

    val baseTrackColor = if (!isDarkTheme) Color(0.94f, 0.96f, 1f) else Color(0.05f, 0.06f, 0.12f)
    val baseThumbColor = if (!isDarkTheme) Color(0.83f, 0.88f, 1f) else Color(0.12f, 0.14f, 0.22f)

    // Starts at 0.5 so the thumb sits in the middle until touched. This is remembered UI state
    // only and is not written back to the component.
    var scrollProgress by remember { mutableFloatStateOf(0.5f) }
    var isPressed by remember { mutableStateOf(false) }
    var preLocationY by remember { mutableFloatStateOf(0f) }

    // 65% of the bar width, at least 18 dp, but never wider than the bar or 54 dp. For example, w
    // of 40 dp gives 26 dp, and w of 100 dp gives 54 dp.
    val thumbWidth = minOf(maxOf(w * 0.65f, 18.dp), minOf(w, 54.dp))
    // 25% of the bar height, at least 30 dp, capped at the bar height and 60 dp. For example, h of
    // 200 dp gives 50 dp, and h of 400 dp gives 60 dp.
    val thumbHeight = minOf(maxOf(h * 0.25f, 30.dp), minOf(h, 60.dp))
    val thumbCorner = minOf(thumbWidth, thumbHeight) * 0.45f
    val thumbWidthPx = with(density) { thumbWidth.toPx() }
    val thumbHeightPx = with(density) { thumbHeight.toPx() }
    val thumbGradientEnd = Offset(thumbWidthPx, thumbHeightPx)
    val clampedProgress = clamp(scrollProgress)
    // The thumb moves from the top at progress 0 to the bottom at 1. For example, h of 200 dp with
    // a 50 dp thumb gives a 150 dp range, and progress 0.5 puts the thumb at 75 dp.
    val thumbTravelRange = h - thumbHeight
    val thumbOffset = thumbTravelRange * clampedProgress
    // Half the smaller side, so the track ends are fully rounded.
    val gutterCorner = minOf(w, h) * 0.5f

    Box(
        modifier = Modifier
            .size(width = w, height = h)
            .offset(x = x, y = y)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Also starts on a down that another handler has already consumed.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    isPressed = true
                    // At least 1 px, so the progress division below cannot divide by zero.
                    val height = size.height.toFloat().coerceAtLeast(1f)
                    val threshold = 8.dp.toPx()
                    preLocationY = down.position.y
                    var accumulateDistance = 0f
                    do {
                        val event = awaitPointerEvent()
                        // Only the finger that started the gesture is followed. Other fingers are
                        // ignored.
                        val change = event.changes.firstOrNull { it.id == down.id }
                        // A release or a missing change ends the loop and resets the pressed look.
                        if (change == null || !change.pressed) {
                            isPressed = false
                            preLocationY = 0f
                            break
                        }
                        val yPos = change.position.y
                        // The thumb jumps to the finger's fraction of the bar. For example, y of
                        // 150 px in a 200 px bar gives 0.75.
                        scrollProgress = clamp(yPos / height)

                        // One wheel step is sent for every threshold of vertical drag distance
                        accumulateDistance += (preLocationY - yPos)
                        // A single event can send several steps, and the remainder carries over.
                        // For example, with a 22 px threshold, 50 px of upward drag sends two +1
                        // steps and keeps 6 px.
                        while (abs(accumulateDistance) >= threshold) {
                            if (accumulateDistance > 0) {
                                MComponent.trackPad.zenrimexMouse.mouseWheel(1)
                                MComponent.trackPad.zenrimexMouse.sendData()
                                accumulateDistance -= threshold
                            } else {
                                MComponent.trackPad.zenrimexMouse.mouseWheel(-1)
                                MComponent.trackPad.zenrimexMouse.sendData()
                                accumulateDistance += threshold
                            }
                        }
                        preLocationY = yPos
                        // Consuming the change keeps parent handlers from also acting on this
                        // drag.
                        change.consume()
                    } while (true)

                    // Stop scrolling once the pointer is released
                    MComponent.trackPad.zenrimexMouse.mouseWheel(0)
                    MComponent.trackPad.zenrimexMouse.sendData()
                }
            }
    ) {
        // Layers are drawn in order: track, glow, pressed tint, tick marks, thumb, and thumb glow.
        // The outline canvas after this Box draws on top of them all.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(gutterCorner))
                .background(baseTrackColor.copy(alpha = 0.98f))
        ) {
            MCActiveGlowOverlay(
                modifier = Modifier.matchParentSize(),
                isActive = isPressed,
                cornerRadius = gutterCorner,
                accent = accent,
                intensity = if (isPressed) 1f else 0.75f
            )
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(gutterCorner))
                    .background(
                        baseThumbColor.copy(alpha = if (isPressed) 0.6f else 0.3f)
                    )
            )
            MCScrollTickMarks(
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(gutterCorner)),
                isActive = isPressed,
                accent = accent,
                horizontalInsetFraction = 0.25f,
                verticalInsetFraction = 0.12f
            )
            // The offset comes from the clamped progress, so the thumb stays inside the track.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(x = 0.dp, y = thumbOffset)
                    .size(width = thumbWidth, height = thumbHeight)
                    .clip(RoundedCornerShape(thumbCorner))
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                accent.copy(alpha = if (isPressed) 0.95f else 0.78f),
                                accent.copy(alpha = if (isPressed) 0.6f else 0.4f)
                            ),
                            start = Offset.Zero,
                            end = thumbGradientEnd
                        )
                    )
            )
            // Always active, so this outline stays at full strength. intensity only matters for
            // inactive overlays.
            MCActiveGlowOverlay(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(x = 0.dp, y = thumbOffset)
                    .size(width = thumbWidth, height = thumbHeight),
                isActive = true,
                cornerRadius = thumbCorner,
                accent = accent,
                intensity = if (isPressed) 1.05f else 0.55f
            )
        }
        // The outer outline doubles from 1 dp to 2 dp while pressed.
        Canvas(modifier = Modifier.matchParentSize()) {
            val strokeWidth = if (isPressed) 2f.dp.toPx() else 1f.dp.toPx()
            drawRoundRect(
                color = accent,
                cornerRadius = CornerRadius(gutterCorner.toPx(), gutterCorner.toPx()),
                style = Stroke(width = strokeWidth)
            )
        }
    }
}

/**
 * Defaults to the 0..1 range used for scroll progress.
 */
private fun clamp(value: Float, lower: Float = 0f, upper: Float = 1f): Float = value.coerceIn(lower, upper)

/**
 * Draws up to nine horizontal lines at tenths of the height. Lines closest to the middle are the
 * most opaque, and every line gains 0.15 alpha while active.
 */
@Composable
private fun MCScrollTickMarks(
    modifier: Modifier = Modifier,
    isActive: Boolean,
    accent: Color,
    horizontalInsetFraction: Float,
    verticalInsetFraction: Float
) {
    // True when LocalAppDarkTheme is false. It selects the smaller base alpha and boost below.
    val isDark = !LocalAppDarkTheme.current
    Canvas(modifier = modifier) {
        val tickCount = 10
        val spacing = size.height / tickCount
        // The inset fraction is capped at 0.45, so each line keeps at least 10% of the width.
        val horizontalInset = size.width * horizontalInsetFraction.coerceIn(0f, 0.45f)
        val baseAlpha = if (isDark) 0.15f else 0.20f
        val alphaBoost = if (isDark) 0.18f else 0.25f
        val verticalInset = size.height * verticalInsetFraction.coerceIn(0f, 0.45f)
        // Lines fall at spacing × 1 to 9. For example, at a height of 200 px with a 0.12 inset,
        // the limit is 24 px, so the lines at 20 and 180 are skipped and seven are drawn.
        repeat(tickCount - 1) { index ->
            val y = spacing * (index + 1)
            if (y < verticalInset || y > size.height - verticalInset) return@repeat
            // Index 4 is the middle line, at half the height. proximity is 1 there and about 0.11
            // at indices 0 and 8. With isDark true, the middle line's alpha is 0.15 + 0.18 = 0.33,
            // or 0.48 while active.
            val distanceToCenter = abs(index - 4f)
            val proximity = 1f - (distanceToCenter / ((tickCount - 1) / 2f))
            val alpha = baseAlpha + proximity * alphaBoost + if (isActive) 0.15f else 0f
            drawLine(
                color = accent.copy(alpha = alpha),
                start = Offset(horizontalInset, y),
                end = Offset(size.width - horizontalInset, y),
                strokeWidth = 0.9f
            )
        }
    }
}

/**
 * Paints three rounded rectangles over its area: an accent outline, a diagonal accent fill that
 * fades out, and a thin white highlight stroke.
 */
@Composable
private fun MCActiveGlowOverlay(
    modifier: Modifier = Modifier,
    isActive: Boolean,
    cornerRadius: Dp,
    accent: Color,
    intensity: Float = 1f
) {
    val isDark = !LocalAppDarkTheme.current
    Canvas(modifier = modifier) {
        val cornerPx = cornerRadius.toPx()
        // When inactive the alpha is 0.45 × intensity. For example, 0.75 gives 0.3375. When active
        // it is 0.95 whatever the intensity.
        val alpha = if (isActive) 0.95f else 0.45f * intensity
        val strokeWidth = if (isActive) 2f.dp.toPx() else 1.1f.dp.toPx()
        drawRoundRect(
            color = accent.copy(alpha = alpha),
            cornerRadius = CornerRadius(cornerPx, cornerPx),
            style = Stroke(width = strokeWidth)
        )
        drawRoundRect(
            brush = Brush.linearGradient(
                colors = listOf(
                    accent.copy(alpha = if (isActive) 0.28f else 0.15f),
                    accent.copy(alpha = 0.04f)
                ),
                start = Offset.Zero,
                end = Offset(size.width, size.height)
            ),
            cornerRadius = CornerRadius(cornerPx, cornerPx)
        )
        // The white highlight is stronger, at 0.35, when LocalAppDarkTheme is false, and 0.16
        // otherwise.
        drawRoundRect(
            brush = Brush.linearGradient(
                colors = listOf(
                    Color.White.copy(alpha = if (isDark) 0.35f else 0.16f),
                    Color.White.copy(alpha = 0.04f)
                ),
                start = Offset.Zero,
                end = Offset(size.width, size.height)
            ),
            cornerRadius = CornerRadius(cornerPx, cornerPx),
            style = Stroke(width = 1f.dp.toPx())
        )
    }
}

@Preview
@Composable
fun MCScrollBarPreviewLight() {
    PCRemoteAndroidTheme {
    }
}

@Preview
@Composable
fun MCScrollBarPreviewDark() {
    PCRemoteAndroidTheme {
    }
}
