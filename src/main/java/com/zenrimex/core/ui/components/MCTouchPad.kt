/*
 * Models a touch pad control and renders it with Jetpack Compose, along with settings panels that
 * edit it. MCTouchPad forwards raw MotionEvents and its pointerList to its
 * MCTouchPadGestureDetector, and writes itself to layout XML. MCTouchPadView sizes and places the
 * pad from MCTouchPad's fractional mx, my, mWidth and mHeight. Its pointer-input coroutine writes
 * a remembered MutableState<TouchPadGestureEffectState>, and the background, glow and badge redraw
 * from that state. The build views write switch, text-field and slider changes straight into the
 * detector's fields, or into caller-supplied states. updateBackgroundTouchPadList adds or removes
 * background pads in a shared component list.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.view.MotionEvent
import com.zenrimex.controls.LayoutParser
import com.zenrimex.utilities.MFile
import java.io.File
import java.io.IOException
import java.util.Locale
import org.xmlpull.v1.XmlSerializer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.ranges.coerceIn
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenrimex.core.ui.theme.LocalAppDarkTheme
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
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.zenrimex.core.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import com.zenrimex.core.ui.main.TextSwitchView
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.tooling.preview.Preview
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme

/**
 * Layout component for a touch pad. Touches go to its own gesture detector, and serialize writes
 * its gesture, label, icon and placement settings as a "touchpad" XML element.
 */
class MCTouchPad(context: Context) : MComponent() {

    /**
     * Each pad owns its own detector, built from the Context passed to the constructor. Gesture
     * flags, sensitivity and gesturesValue are read from here when saving, comparing and editing.
     */
    val mTouchPadGestureDetector = MCTouchPadGestureDetector(context)

    /**
     * Written out only when serialize runs, as a file saved next to the layout. It also takes part
     * in equals and hashCode, so two pads that differ only in icon bitmap are not equal.
     */
    internal var iconBitmap: Bitmap? = null
    var text: String? = null
    /**
     * Holds commandID and showScrollBar. The build views read these on first composition to seed
     * the button and scroll bar switches.
     */
    val mTouchPadSettingData = TouchPadSettingData()

    /**
     * Passes the event through together with pointerList, which comes from MComponent. Gesture
     * recognition happens in the detector, not here.
     */
    override fun onMotionEvent(context: Context, event: MotionEvent) {
        mTouchPadGestureDetector.dispatchTouchEvent(event, pointerList)
    }

    /**
     * Hands the Int straight to the detector unchanged. The pad keeps no copy, so gesturesValue on
     * the detector is what serialize and equals see afterwards.
     */
    fun setupGestures(gestures: Int) {
        mTouchPadGestureDetector.setupGestures(gestures)
    }

    /**
     * Combines gesturesValue, text and iconBitmap with the usual 31 multiplier. A null text or
     * bitmap counts as 0, so a pad with neither hashes to 31 * 31 * gesturesValue. Every field
     * used here is also compared in equals, so equal pads get equal hashes.
     */
    override fun hashCode(): Int {
        var result = mTouchPadGestureDetector.gesturesValue
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (iconBitmap?.hashCode() ?: 0)
        return result
    }

    /**
     * Requires the same class, gesturesValue, text and bitmap, and then defers to
     * MComponent.equals for the inherited state. Sensitivity and mTouchPadSettingData are not
     * compared, so pads differing only there are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is MCTouchPad &&
                other.mTouchPadGestureDetector.gesturesValue == this.mTouchPadGestureDetector.gesturesValue &&
                other.text == this.text &&
                other.iconBitmap == this.iconBitmap &&
                super.equals(other)
    }

    /**
     * XmlSerializer only accepts attribute calls right after startTag and before any text or child
     * tag. That is why sensitivity, inputType and gestures are written first, and shape's four
     * attributes directly after its own startTag.
     */
    @Throws(IOException::class)
    override fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "touchpad")
        // Sensitivity and gesturesValue are written with toString, so a float such as 1.25 appears
        // as "1.25". The fixed inputType "touchpad" tags the element's kind alongside the tag
        // name.
        xmlSerializer.attribute("", "sensitivity", mTouchPadGestureDetector.sensitivity.toString())
        xmlSerializer.attribute("", "inputType", "touchpad")
        xmlSerializer.attribute("", "gestures", mTouchPadGestureDetector.gesturesValue.toString())
        xmlSerializer.startTag("", "text")
        // A null text is written as an empty element rather than omitting the tag, so the text
        // child is always present.
        xmlSerializer.text(text ?: "")
        xmlSerializer.endTag("", "text")

        // The background element is always written with empty up and down children. A touch pad
        // stores no background images.
        xmlSerializer.startTag("", "background")
        xmlSerializer.startTag("", "up")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "up")
        xmlSerializer.startTag("", "down")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "down")
        xmlSerializer.endTag("", "background")

        // Only when an icon exists is it saved under a fresh random name in savePath, and the
        // result of trySaveDrawable becomes the element text. With no icon the text is "". Because
        // the name is random, saving the same pad twice writes a second file with a different
        // name.
        val serializedBitmapName = iconBitmap?.let {
            val bitmapName = MFile.genRandomString()
            LayoutParser.trySaveDrawable(
                savePath,
                bitmapName,
                it
            )
        } ?: ""

        // The saved icon name goes only into downIcon. upIcon is always written empty.
        xmlSerializer.startTag("", "downIcon")
        xmlSerializer.text(serializedBitmapName)
        xmlSerializer.endTag("", "downIcon")
        xmlSerializer.startTag("", "upIcon")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "upIcon")
        // mx, my, mWidth and mHeight are fractions of the parent, as MCTouchPadView multiplies
        // them by the parent size. For example, a left of 0.25 on a 400dp-wide parent places the
        // pad 100dp in.
        xmlSerializer.startTag("", "shape")
        xmlSerializer.attribute("", "left", mx.toString())
        xmlSerializer.attribute("", "top", my.toString())
        xmlSerializer.attribute("", "width", mWidth.toString())
        xmlSerializer.attribute("", "height", mHeight.toString())
        xmlSerializer.endTag("", "shape")


        xmlSerializer.endTag("", "touchpad")
    }
}

/**
 * Thin wrapper over coerceIn. coerceIn throws IllegalArgumentException if lower is greater than
 * upper; the callers here pass 0 and 1.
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
    // The header is placed first and the caller's content after it, inside a full-width Column, so
    // section items stack directly under their title.
    Column(modifier = modifier.fillMaxWidth()) {
        MCSettingsSectionHeader(
            title = title,
            enabled = enabled,
            containerColor = containerColor,
            icon = icon,
        )
        content()
    }
}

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
    // In light theme the accent and surface use fixed RGB colors instead of the scheme, so the
    // light look stays the same across color schemes. Dark theme follows primary, tertiary and
    // surface.
    val accentBase = if (lightTheme) Color(0.07f, 0.42f, 0.96f) else colorScheme.primary
    val accentBase1 = if (lightTheme) Color(0.0f, 0.55f, 1.0f) else colorScheme.tertiary.copy(alpha = 0.95f)
    val gridColor =
        if (lightTheme) colorScheme.primary.copy(alpha = 0.65f) else colorScheme.primary.copy(alpha = 0.55f)
    val baseSurface = if (lightTheme) Color(0.94f, 0.96f, 1.0f) else colorScheme.surface
    // A transparent pad lets the content behind it show through: the surface alpha is 0.55 in
    // light and 0.35 in dark, and 1 when opaque.
    val targetSurfaceAlpha = if (isTransparent) (if (lightTheme) 0.55f else 0.35f) else 1f
    val surfaceColor = baseSurface.copy(alpha = targetSurfaceAlpha)

    // The layers are drawn in order, each over the previous: base gradient, gesture tint,
    // dark-only shading, grid, then outline. Reordering them changes which layer tints which.
    Canvas(modifier = modifier) {
        val cornerRadiusPx = cornerRadius.toPx()
        val cornerRadiusValue = CornerRadius(cornerRadiusPx)
        // touchLocation is read as a fraction of the pad. It is clamped to 0..1 before scaling, so
        // x = 1.3 on a 400px-wide canvas gives 400px, not 520px.
        val touchX = clamp(state.touchLocation.x, 0f, 1f) * size.width
        val touchY = clamp(state.touchLocation.y, 0f, 1f) * size.height
        Offset(touchX, touchY)
        val pulseAlpha = 0.9f

        // The base fill fades from surfaceColor to 90% of its alpha corner to corner. For example,
        // a transparent dark surface goes from 0.35 to 0.315. fullyTransparent skips it entirely.
        if (!fullyTransparent) {
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(surfaceColor, surfaceColor.copy(alpha = surfaceColor.alpha * 0.9f)),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height)
                ),
                cornerRadius = cornerRadiusValue
            )
        }

        if (!fullyTransparent) {
            // A flat 15% wash of the gesture color, drawn only while a gesture is active and a
            // tint was supplied. MCTouchPadView passes null for Idle, so an idle pad gets no wash.
            gestureTint?.let { tint ->
                if (state.isActive) {
                    drawRoundRect(
                        color = tint.copy(alpha = 0.15f),
                        cornerRadius = cornerRadiusValue
                    )
                }
            }
        }

        // Dark theme only: a Softlight pass from faint white to half-black adds a sheen, and a
        // Multiply pass darkens toward the bottom-right. Both are skipped when fully transparent.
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
            // The Multiply gradient starts at 25% of the width and 15% of the height, so the
            // top-left area stays unshaded and only the rest is darkened.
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

        // The grid splits each side into 12 equal parts. The loops below run 0..12 inclusive,
        // drawing 13 lines each way, including both edges.
        if (showGrid) {
            val gridSteps = 12
            val spacingX = size.width / gridSteps
            val spacingY = size.height / gridSteps
            val baseGridAlpha = if (lightTheme) 0.45f else 0.2f
            // The grid brightens only while a gesture is active and showTouchEffect is true;
            // otherwise this term is 0. Light and active gives a vertical line alpha of 0.45 +
            // 0.35 = 0.8. Dark and active gives 0.2 + 0.28 = 0.48.
            val proximityAlpha =
                if (lightTheme) 0.35f * (if (showTouchEffect && state.isActive) 1f else 0f)
                else 0.28f * (if (showTouchEffect && state.isActive) 1f else 0f)
            val gridStrokeWidthVertical = if (lightTheme) 1.6f else 1f
            val gridStrokeWidthHorizontal = if (lightTheme) 1.2f else 0.85f
            // Inside the loops copy(alpha = ...) replaces the alpha instead of multiplying it. The
            // drawn alpha is therefore the loop value alone, whatever alpha these colors carry.
            val verticalLineColor = if (lightTheme) gridColor.copy(alpha = 0.9f) else gridColor
            val horizontalLineColor = if (lightTheme) accentBase.copy(alpha = 0.9f) else accentBase
            // A zero-width or zero-height canvas gives zero spacing, and then no grid lines are
            // drawn.
            if (spacingX > 0f && spacingY > 0f) {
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
                    // Horizontal lines are dimmed relative to vertical ones. Light and active
                    // gives 0.8 * 0.9 = 0.72, and dark and active gives 0.48 * 0.75 = 0.36.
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

        // Drawn last so the 1dp outline sits on top of every other layer. Its alpha is 0.75 in
        // light theme and pulseAlpha, 0.9, in dark.
        drawRoundRect(
            color = colorScheme.primary.copy(alpha = if (lightTheme) 0.75f else pulseAlpha),
            cornerRadius = cornerRadiusValue,
            style = Stroke(width = 1.dp.toPx())
        )
    }
}

/**
 * Small rounded badge showing an icon and a short label for the current gesture.
 * Nothing is shown while the gesture is idle.
 */
@Composable
private fun GestureSymbolBadge(kind: GestureKind, modifier: Modifier = Modifier) {
    // Each active gesture maps to an icon and an English label. For Idle, the return leaves the
    // composable before anything is emitted, so no empty badge box takes up space.
    val (icon, label) = when (kind) {
        GestureKind.Tap -> Icons.Filled.TouchApp to "Tap"
        GestureKind.Cursor -> Icons.Filled.Mouse to "Move"
        GestureKind.Scroll -> Icons.Filled.Swipe to "Scroll"
        GestureKind.Drag -> Icons.Filled.OpenWith to "Drag"
        GestureKind.Idle -> return
    }
    val scheme = MaterialTheme.colorScheme
    val isDark = LocalAppDarkTheme.current
    // Dark theme uses a semi-transparent surface background so the pad stays visible behind the
    // badge. Light theme uses a nearly opaque surfaceVariant.
    val contentColor = if (isDark) scheme.onSurface else scheme.onSurfaceVariant
    val shape = RoundedCornerShape(12.dp)
    val bg = if (isDark) scheme.surface.copy(alpha = 0.62f) else scheme.surfaceVariant.copy(alpha = 0.9f)
    val border = if (isDark) scheme.outlineVariant.copy(alpha = 0.7f) else scheme.outlineVariant.copy(alpha = 0.45f)

    // Background and border share one shape, and padding is applied after both, so the padding
    // sits inside the border.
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
 * Thin composable wrapper that reads the theme, then draws the glow on a Canvas. Its outlineOnly
 * flag becomes drawActiveGlow's transparent flag, and intensity becomes its alpha.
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
    // Light theme is passed on as the highlighted flag, so the white highlight edge is brighter
    // (0.35 vs 0.16) in light theme.
    val isLight = !LocalAppDarkTheme.current

    Canvas(modifier = modifier) {
        drawActiveGlow(cornerRadius, isActive, accent, intensity, outlineOnly, isLight)
    }
}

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
    // The outline thickens from 1.1dp to 2dp while a gesture is active.
    val outlineWidth = (if (active) 2.dp else 1.1.dp).toPx()
    // Active outlines ignore the alpha factor and use 0.95. Inactive ones use 0.45 * alpha, so an
    // alpha of 0.9 gives about 0.405.
    drawRoundRect(
        color = color.copy(alpha = if (active) 0.95f else 0.45f * alpha),
        cornerRadius = radius,
        style = Stroke(outlineWidth),
    )
    // With transparent set, only the outline above is drawn. The gradient fill and highlight edge
    // are skipped.
    if (!transparent) {
        drawRoundRect(
            brush = Brush.linearGradient(
                listOf(color.copy(alpha = if (active) 0.28f else 0.15f), color.copy(alpha = 0.04f)),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            ),
            cornerRadius = radius,
        )
        // A 1dp white stroke fading from top-left to bottom-right gives a lit edge over the
        // colored fill drawn before it.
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

/**
 * Draws one touch pad placed inside a parent of parentSizePixel, converting the pad's fractional
 * position and size to dp. Touch input updates a local effect state that drives the background,
 * glow and badge.
 */
@Composable
public fun MCTouchPadView(parentSizePixel: IntSize, mcTouchPad: MCTouchPad, forceTransparent: Boolean = false) {
    val density = LocalDensity.current
    // Parent pixels become dp first, then scale by the fractions. A 1000px parent at density 2.5
    // is 400dp, so mWidth 0.5 gives 200dp and mx 0.25 gives a 100dp offset.
    val padWidth = with(density) { parentSizePixel.width.toDp() } * mcTouchPad.mWidth
    val padHeight = with(density) { parentSizePixel.height.toDp() } * mcTouchPad.mHeight
    val offsetX = with(density) { parentSizePixel.width.toDp() } * mcTouchPad.mx
    val offsetY = with(density) { parentSizePixel.height.toDp() } * mcTouchPad.my
    // The corner radius is 12% of the shorter side, with 20dp as the floor. A 200x150dp pad
    // computes 18dp and is raised to 20dp; a 300x250dp pad gets 30dp.
    var baseShape = (if (padWidth < padHeight) padWidth else padHeight) * 0.12f
    if (baseShape <= 20.dp) {
        baseShape = 20.dp
    }
    val primaryColor = MaterialTheme.colorScheme.primary
    // The holder is remembered with no key, so it survives recompositions and is shared between
    // the pointer coroutine, which writes it, and the drawing code, which reads it through the
    // delegate below.
    val gestureEffectStateHolder = remember { mutableStateOf(TouchPadGestureEffectState()) }
    val gestureEffectState by gestureEffectStateHolder
    val darkTheme = LocalAppDarkTheme.current
    // forceTransparent is treated like dark theme for surface choice and glow strength.
    val useDarkSurface = darkTheme || forceTransparent
    // The glow factor is 0.9 on the dark or transparent surface and 1.0 otherwise.
    val glowAlpha = if (useDarkSurface) 0.9f else 1.0f
    // Each gesture gets its own scheme color for the background tint. Idle yields null, which
    // turns the tint wash off.
    val accentColor: Color? = when (gestureEffectState.gesture) {
        GestureKind.Tap -> MaterialTheme.colorScheme.secondary
        GestureKind.Cursor -> MaterialTheme.colorScheme.primary
        GestureKind.Scroll -> MaterialTheme.colorScheme.tertiary
        GestureKind.Drag -> MaterialTheme.colorScheme.error
        GestureKind.Idle -> null
    }
    val padShape = RoundedCornerShape(baseShape)

    // The pad is sized first, then offset within its parent, then clipped to the rounded shape, so
    // all children are drawn inside the rounded corners.
    Box(
        modifier = Modifier.size(padWidth, padHeight).offset(offsetX, offsetY).clip(padShape)
            .pointerInput(Unit) {
                // Keyed on Unit, so the coroutine starts once and keeps running across
                // recompositions. trackTouchPadGestures writes each new gesture state into the
                // holder.
                awaitPointerEventScope { trackTouchPadGestures(gestureEffectStateHolder) }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Arguments by position: isTransparent = useDarkSurface, fullyTransparent =
        // forceTransparent, cornerRadius = baseShape, showTouchEffect = darkTheme, showGrid =
        // !forceTransparent, gestureTint = accentColor.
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
        // Matches the Box size and glows in primary while active. forceTransparent becomes
        // outlineOnly, leaving just the outline stroke.
        MCActiveGlowOverlay(
            Modifier.matchParentSize(),
            gestureEffectState.isActive,
            baseShape,
            primaryColor,
            glowAlpha,
            forceTransparent)
        // The badge sits top-center, 8dp below the edge, and is hidden when the pad is forced
        // transparent.
        if (!forceTransparent) {
            Box(modifier = Modifier.fillMaxSize().padding(top = 8.dp), contentAlignment = Alignment.TopCenter) {
                GestureSymbolBadge(kind = gestureEffectState.gesture)
            }
        }
    }
}

/**
 * Returns the holder's current value without subscribing a composable, since it is a plain
 * function.
 */
private fun touchPadGestureState(state: MutableState<TouchPadGestureEffectState>): TouchPadGestureEffectState {
    return state.value
}

/**
 * Build panel wrapper for a pad. The switch states are seeded as in the public overload and passed
 * on, and onClickRemove becomes the component frame's click action.
 */
@Composable
internal fun MCTouchPadBuildView(
    enabled: Boolean = true,
    mcTouchPad: MCTouchPad,
    showFrameBuildView: Boolean = true,
    showButtons: Boolean = false,
    showLeft: MutableState<Boolean> = remember { mutableStateOf(mcTouchPad.mTouchPadSettingData.commandID.contains(KeyboardButtonID.BTN_LEFT.value().toUInt())) },
    showMid: MutableState<Boolean> = remember { mutableStateOf(mcTouchPad.mTouchPadSettingData.commandID.contains(KeyboardButtonID.BTN_MIDDLE.value().toUInt())) },
    showRight: MutableState<Boolean> = remember { mutableStateOf(mcTouchPad.mTouchPadSettingData.commandID.contains(KeyboardButtonID.BTN_RIGHT.value().toUInt())) },
    showScrollBar: MutableState<Boolean> = remember { mutableStateOf(mcTouchPad.mTouchPadSettingData.showScrollBar) },
    onClickClose: () -> Unit,
    onClickRemove: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme

    // The content sits in a 300dp-wide MCBuildPanel with the touch pad title and icon, and the
    // close action is handled by the panel.
    MCBuildPanel(title = stringResource(R.string.touchpad), enabled = enabled, width = 300.dp, onClickClose = onClickClose, icon = Icons.Filled.TouchApp) {
        // This is not recursion: the named arguments pad, enable, showButton and the others only
        // match the public overload below, so that overload is called.
        MCTouchPadBuildView(
            pad = mcTouchPad,
            modifier = Modifier,
            enable = enabled,
            showButton = showButtons,
            showComponent = showFrameBuildView,
            leftState = showLeft,
            midState = showMid,
            rightState = showRight,
            scrollBarState = showScrollBar,
            onCompClick = onClickRemove
        )
    }
}

// Touch pad settings: gesture switches, optional button switches, sensitivity and optional component frame.
@Composable
fun MCTouchPadBuildView(
    pad: MCTouchPad,
    modifier: Modifier,
    enable: Boolean,
    showButton: Boolean,
    showComponent: Boolean,
    // Unless the caller hands in its own states, each button switch is seeded from whether
    // commandID contains that button's ID, converted to UInt to match the stored entries. remember
    // has no key, so the value is read only on first composition. A later change to commandID, or
    // a different pad passed in, does not re-seed it.
    leftState: MutableState<Boolean> = remember {
        mutableStateOf(
            pad.mTouchPadSettingData.commandID.contains(
                KeyboardButtonID.BTN_LEFT.value().toUInt()
            )
        )
    },
    midState: MutableState<Boolean> = remember {
        mutableStateOf(
            pad.mTouchPadSettingData.commandID.contains(
                KeyboardButtonID.BTN_MIDDLE.value().toUInt()
            )
        )
    },
    rightState: MutableState<Boolean> = remember {
        mutableStateOf(
            pad.mTouchPadSettingData.commandID.contains(
                KeyboardButtonID.BTN_RIGHT.value().toUInt()
            )
        )
    },
    // The scroll bar switch starts from showScrollBar unless the caller hands in its own state.
    scrollBarState: MutableState<Boolean> = remember { mutableStateOf(pad.mTouchPadSettingData.showScrollBar) },
    onCompClick: () -> Unit
) {
    // The scheme is read once and reused for every section color: primary for gestures, secondary
    // for buttons, tertiary for sensitivity.
    val scheme = MaterialTheme.colorScheme

    // surfaceColorAtElevation(6.dp) together with tonalElevation gives the card a tinted surface
    // without a shadow.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = scheme.surfaceColorAtElevation(6.dp),
        tonalElevation = 6.dp,
        shadowElevation = 0.dp
    ) {
        // Content height is capped at 520dp and scrolls vertically past that, so a long list of
        // switches does not push the panel off screen.
        Column(
            content = {
                TouchPadSettingsSectionHeader(
                    title = stringResource(R.string.gestures),
                    icon = Icons.Filled.TouchApp,
                    enabled = enable,
                    containerColor = scheme.primary
                ) {
                    // Each gesture switch writes straight into the detector field. Updates happen
                    // only while enable is true, even if the switch still fires.
                    TextSwitchView(
                        text = stringResource(id = R.string.one_finger_move),
                        value = pad.mTouchPadGestureDetector.oneFingerMove,
                        height = 56.dp,
                        enabled = enable,
                        leadingIcon = Icons.Filled.Mouse,
                        containerColor = scheme.primary,
                        onValueChange = { onTrue ->
                            if (enable)
                                pad.mTouchPadGestureDetector.oneFingerMove = onTrue
                        }
                    )

                    TextSwitchView(
                        text = stringResource(id = R.string.one_finger_click),
                        value = pad.mTouchPadGestureDetector.oneFingerClick,
                        height = 56.dp,
                        enabled = enable,
                        leadingIcon = Icons.Filled.TouchApp,
                        containerColor = scheme.primary,
                        onValueChange = { onTrue ->
                            if (enable)
                                pad.mTouchPadGestureDetector.oneFingerClick = onTrue
                        }
                    )

                    TextSwitchView(
                        text = stringResource(id = R.string.two_finger_scroll),
                        value = pad.mTouchPadGestureDetector.twoFingerScroll,
                        height = 56.dp,
                        enabled = enable,
                        leadingIcon = Icons.Filled.Swipe,
                        containerColor = scheme.primary,
                        onValueChange = { onTrue ->
                            if (enable)
                                pad.mTouchPadGestureDetector.twoFingerScroll = onTrue
                        }
                    )

                    TextSwitchView(
                        text = stringResource(id = R.string.two_finger_right_click),
                        value = pad.mTouchPadGestureDetector.twoFingerRightClick,
                        height = 56.dp,
                        enabled = enable,
                        leadingIcon = Icons.Filled.Mouse,
                        containerColor = scheme.primary,
                        onValueChange = { onTrue ->
                            if (enable)
                                pad.mTouchPadGestureDetector.twoFingerRightClick = onTrue
                        }
                    )

                    TextSwitchView(
                        text = stringResource(id = R.string.three_finger_drag),
                        value = pad.mTouchPadGestureDetector.threeFingerDrag,
                        height = 56.dp,
                        enabled = enable,
                        leadingIcon = Icons.Filled.OpenWith,
                        containerColor = scheme.primary,
                        onValueChange = { onTrue ->
                            if (enable)
                                pad.mTouchPadGestureDetector.threeFingerDrag = onTrue
                        }
                    )

                    TextSwitchView(
                        text = stringResource(id = R.string.one_finger_ltap_drag),
                        value = pad.mTouchPadGestureDetector.oneFingerLongTapDrag,
                        height = 56.dp,
                        enabled = enable,
                        leadingIcon = Icons.Filled.OpenWith,
                        containerColor = scheme.primary,
                        onValueChange = { onTrue ->
                            if (enable)
                                pad.mTouchPadGestureDetector.oneFingerLongTapDrag = onTrue
                        }
                    )
                }

                if (showButton) {
                    // The button section appears only when showButton is set, separated from the
                    // gestures by a spacer and a faint divider.
                    Spacer(modifier = Modifier.height(4.dp))
                    Divider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = scheme.onSurface.copy(alpha = 0.10f)
                    )

                    TouchPadSettingsSectionHeader(
                        title = stringResource(R.string.button),
                        icon = Icons.Filled.Mouse,
                        enabled = enable,
                        containerColor = scheme.secondary
                    ) {
                        // The button switches update only their states (the caller's, when it
                        // handed them in). Toggling one changes nothing in commandID in this view.
                        TextSwitchView(
                            text = stringResource(id = R.string.touchpad_left),
                            value = leftState.value,
                            height = 56.dp,
                            enabled = enable,
                            leadingIcon = Icons.Filled.TouchApp,
                            containerColor = scheme.secondary,
                            onValueChange = { onTrue ->
                                if (enable)
                                    leftState.value = onTrue
                            }
                        )

                        TextSwitchView(
                            text = stringResource(id = R.string.touchpad_mid),
                            value = midState.value,
                            height = 56.dp,
                            enabled = enable,
                            leadingIcon = Icons.Filled.TouchApp,
                            containerColor = scheme.secondary,
                            onValueChange = { onTrue ->
                                if (enable)
                                    midState.value = onTrue
                            }
                        )

                        TextSwitchView(
                            text = stringResource(id = R.string.touchpad_right),
                            value = rightState.value,
                            height = 56.dp,
                            enabled = enable,
                            leadingIcon = Icons.Filled.TouchApp,
                            containerColor = scheme.secondary,
                            onValueChange = { onTrue ->
                                if (enable)
                                    rightState.value = onTrue
                            }
                        )

                        // The scroll bar switch updates scrollBarState only. The setting data's
                        // showScrollBar keeps its earlier value here.
                        TextSwitchView(
                            text = stringResource(id = R.string.scroll_bar),
                            value = scrollBarState.value,
                            height = 56.dp,
                            enabled = enable,
                            leadingIcon = Icons.Filled.Swipe,
                            containerColor = scheme.secondary,
                            onValueChange = { onTrue ->
                                if (enable)
                                    scrollBarState.value = onTrue
                            }
                        )
                    }
                }

                Spacer(modifier = Modifier.height(4.dp))
                Divider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = scheme.onSurface.copy(alpha = 0.10f)
                )

                TouchPadSettingsSectionHeader(
                    title = stringResource(id = R.string.rm_sensadjust_vip),
                    icon = Icons.Filled.OpenWith,
                    enabled = enable,
                    containerColor = scheme.tertiary
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The shown text is always rebuilt from sensitivity with two decimals and
                        // Locale.US, so the decimal point is '.', which toFloatOrNull parses.
                        // There is no separate text state.
                        OutlinedTextField(
                            modifier = Modifier
                                .width(92.dp)
                                .padding(end = 10.dp),
                            value = String.format(Locale.US, "%.2f", pad.mTouchPadGestureDetector.sensitivity),
                            enabled = enable,
                            onValueChange = {
                                it.toFloatOrNull()?.let { value ->
                                    if (enable)
                                        // Input that does not parse, such as "" or "abc", is
                                        // ignored. Parsed values are clamped to the slider's
                                        // range, so typing 2.5 stores 1.8.
                                        pad.mTouchPadGestureDetector.sensitivity = value.coerceIn(0.8f, 1.8f)
                                }
                            },
                            label = { Text(text = stringResource(id = R.string.sensitivity)) },
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = scheme.tertiary,
                                cursorColor = scheme.tertiary,
                                focusedLabelColor = scheme.tertiary,
                                unfocusedLabelColor = scheme.onSurfaceVariant.copy(alpha = 0.85f)
                            ),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )

                        // The slider writes its value unclamped. Its range is the same 0.8..1.8
                        // used by the text field's clamp, so both controls keep sensitivity inside
                        // it.
                        Slider(
                            modifier = Modifier
                                .weight(1f)
                                .semantics { contentDescription = "sensitivity" },
                            enabled = enable,
                            value = pad.mTouchPadGestureDetector.sensitivity,
                            valueRange = 0.8f..1.8f,
                            onValueChange = {
                                if (enable)
                                    pad.mTouchPadGestureDetector.sensitivity = it
                            },
                            colors = SliderDefaults.colors(
                                activeTrackColor = scheme.tertiary,
                                thumbColor = scheme.tertiary
                            )
                        )
                    }
                }

                if (showComponent) {
                    // The frame section shows only when showComponent is set, and its click calls
                    // onCompClick.
                    Divider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = scheme.onSurface.copy(alpha = 0.10f)
                    )

                    Spacer(modifier = Modifier.height(6.dp))

                    // The pad is passed as the component, and the trailing lambda forwards its
                    // click to onCompClick.
                    MComponentFrameBuildView(pad) {
                        onCompClick()
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        )
    }
}

// Content of the background touch pad's settings column: the enable switch, and,
// when a pad is present, the gesture and sensitivity sections.
@Composable
fun MCBackgroundTouchPadBuildViewContent(
    list: SnapshotStateList<MComponent>,
    editable: Boolean,
    checked: Boolean,
    pad: MCBackgroundTouchPad?,
    context: Context,
    scheme: androidx.compose.material3.ColorScheme
) {
    // The same 520dp cap and vertical scroll as the touch pad panel keep both panels the same
    // height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The switch shows the caller's checked value. Toggling it calls
        // updateBackgroundTouchPadList, and remember keeps one lambda instance until editable,
        // list or context change.
        TextSwitchView(
            text = stringResource(R.string.enable),
            value = checked,
            height = 56.dp,
            leadingIcon = Icons.Filled.TouchApp,
            enabled = editable,
            containerColor = scheme.primary,
            onValueChange = remember(editable, list, context) {
                { newChecked: Boolean -> updateBackgroundTouchPadList(editable, list, context, newChecked) }
            }
        )
        // The gesture and sensitivity sections show only while a background pad exists. With pad
        // null, only the enable switch is shown.
        if (pad != null) {
            val detector = pad.mTouchPadGestureDetector

            Spacer(Modifier.height(4.dp))
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = scheme.onSurface.copy(alpha = 0.1f)
            )

            TouchPadSettingsSectionHeader(
                title = stringResource(R.string.gestures),
                icon = Icons.Filled.TouchApp,
                enabled = editable,
                containerColor = scheme.primary
            ) {
                // Each gesture switch writes into the pad's detector while editable. Its lambda is
                // remembered per editable and detector, so a new pad gets fresh lambdas.
                TextSwitchView(
                    text = stringResource(R.string.one_finger_move),
                    value = detector.oneFingerMove,
                    height = 56.dp,
                    leadingIcon = Icons.Filled.Mouse,
                    enabled = editable,
                    containerColor = scheme.primary,
                    onValueChange = remember(editable, detector) {
                        { newValue: Boolean ->
                            if (editable) detector.oneFingerMove = newValue
                        }
                    }
                )
                TextSwitchView(
                    text = stringResource(R.string.one_finger_click),
                    value = detector.oneFingerClick,
                    height = 56.dp,
                    leadingIcon = Icons.Filled.TouchApp,
                    enabled = editable,
                    containerColor = scheme.primary,
                    onValueChange = remember(editable, detector) {
                        { newValue: Boolean ->
                            if (editable) detector.oneFingerClick = newValue
                        }
                    }
                )
                TextSwitchView(
                    text = stringResource(R.string.two_finger_scroll),
                    value = detector.twoFingerScroll,
                    height = 56.dp,
                    leadingIcon = Icons.Filled.Swipe,
                    enabled = editable,
                    containerColor = scheme.primary,
                    onValueChange = remember(editable, detector) {
                        { newValue: Boolean ->
                            if (editable) detector.twoFingerScroll = newValue
                        }
                    }
                )
                TextSwitchView(
                    text = stringResource(R.string.two_finger_right_click),
                    value = detector.twoFingerRightClick,
                    height = 56.dp,
                    leadingIcon = Icons.Filled.Mouse,
                    enabled = editable,
                    containerColor = scheme.primary,
                    onValueChange = remember(editable, detector) {
                        { newValue: Boolean ->
                            if (editable) detector.twoFingerRightClick = newValue
                        }
                    }
                )
                TextSwitchView(
                    text = stringResource(R.string.three_finger_drag),
                    value = detector.threeFingerDrag,
                    height = 56.dp,
                    leadingIcon = Icons.Filled.OpenWith,
                    enabled = editable,
                    containerColor = scheme.primary,
                    onValueChange = remember(editable, detector) {
                        { newValue: Boolean ->
                            if (editable) detector.threeFingerDrag = newValue
                        }
                    }
                )
                TextSwitchView(
                    text = stringResource(R.string.one_finger_ltap_drag),
                    value = detector.oneFingerLongTapDrag,
                    height = 56.dp,
                    leadingIcon = Icons.Filled.OpenWith,
                    enabled = editable,
                    containerColor = scheme.primary,
                    onValueChange = remember(editable, detector) {
                        { newValue: Boolean ->
                            if (editable) detector.oneFingerLongTapDrag = newValue
                        }
                    }
                )
            }

            Spacer(Modifier.height(4.dp))
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = scheme.onSurface.copy(alpha = 0.1f)
            )

            TouchPadSettingsSectionHeader(
                title = stringResource(R.string.rm_sensadjust_vip),
                icon = Icons.Filled.OpenWith,
                enabled = editable,
                containerColor = scheme.tertiary
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Formatted with Locale.US so the text always uses '.' as the decimal
                    // separator, matching toFloatOrNull below.
                    val sensitivityString = "%.2f".format(Locale.US, detector.sensitivity)
                    OutlinedTextField(
                        value = sensitivityString,
                        onValueChange = remember(editable, detector) {
                            { value: String ->
                                if (editable) {
                                    // Text that does not parse leaves sensitivity unchanged. A
                                    // parsed value is clamped to 0.8..1.8, so "0.5" stores 0.8.
                                    value.toFloatOrNull()?.let { f ->
                                        detector.sensitivity = f.coerceIn(0.8f, 1.8f)
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .width(92.dp)
                            .padding(end = 10.dp),
                        enabled = editable,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        label = { },
                        colors = OutlinedTextFieldDefaults.colors(
                            cursorColor = scheme.tertiary,
                            focusedBorderColor = scheme.tertiary,
                            focusedLabelColor = scheme.tertiary,
                            unfocusedLabelColor = scheme.onSurfaceVariant.copy(alpha = 0.85f)
                        ),
                        shape = RoundedCornerShape(14.dp)
                    )
                    // steps = 0 makes the slider continuous over 0.8..1.8, with no snap points.
                    Slider(
                        modifier = Modifier
                            .weight(1f)
                            .semantics { contentDescription = "sensitivity" },
                        enabled = editable,
                        value = detector.sensitivity,
                        onValueChange = remember(editable, detector) {
                            { newValue: Float ->
                                if (editable) detector.sensitivity = newValue
                            }
                        },
                        valueRange = 0.8f..1.8f,
                        steps = 0,
                        colors = SliderDefaults.colors(
                            thumbColor = scheme.tertiary,
                            activeTrackColor = scheme.tertiary
                        )
                    )
                }
            }
        }

        // A trailing 10dp spacer keeps the last control clear of the bottom edge when the column
        // scrolls.
        Spacer(Modifier.height(10.dp))
    }
}

// Adds a background touch pad at the front of the list, or removes every one, when enabled.
private fun updateBackgroundTouchPadList(
    show: Boolean,
    list: SnapshotStateList<MComponent>,
    context: Context,
    attach: Boolean
) {
    // Does nothing unless editing is allowed. The switch's own enabled flag is not the only guard.
    if (!show) return

    if (attach) {
        // Inserts at index 0 so the background pad comes before the other components. It does not
        // check for an existing one, so each call with true adds another.
        list.add(0, MCBackgroundTouchPad(context))
    } else {
        // Removes every MCBackgroundTouchPad in the list, not just the first.
        list.removeAll { it is MCBackgroundTouchPad }
    }
}

/**
 * Design-time preview wrapped in the preview theme.
 */
@Preview
@Composable
fun MCTouchPadPreview() {
    PCRemoteAndroidPreviewTheme {
    }
}

/**
 * Assigning value to the MutableState schedules recomposition of every composable that reads it,
 * such as MCTouchPadView through its gestureEffectState delegate.
 */
private fun setGestureEffectState(
    state: MutableState<TouchPadGestureEffectState>,
    newState: TouchPadGestureEffectState,
) {
    state.value = newState
}
