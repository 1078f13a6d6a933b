/*
 * Models a touch-driven axis slider and draws it. MCSliderView turns the component's ratios into a
 * square pixel box and writes its center, its half-width radius and the two track ends back into
 * the MCSlider; it then draws a disabled Material slider that only mirrors curProgress.
 * onMotionEvent follows one pointer, and calculateProgress projects that pointer onto the rotated
 * track to get a value in [-1, 1]. The value goes to sendAxisEvent and is then flushed through the
 * device chosen by axisDevice. On release, reset sends autoResetPos instead when isAutoReset
 * holds; MCSliderView also calls it when it first shows an instance.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sqrt
import org.xmlpull.v1.XmlSerializer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.TextSwitchView
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.core.ui.theme.SciFiPanel
import com.zenrimex.core.ui.theme.rememberSciFiPanelBrushes
import com.zenrimex.core.ui.theme.techGlassPanel
import kotlin.math.sin

/**
 * Fields from centerXInPx down to radius are written by MCSliderView on every composition and read
 * by calculateProgress. Touches only map to usable values after the view has been composed at
 * least once; until then these fields stay zero.
 */
class MCSlider: MComponent() {
    /**
     * Moves both the live value and the reset target, so the drawn slider jumps at once. Unlike
     * reset, nothing is sent here.
     */
    fun setInitPos(pos: Float) {
        Log.e("ds", "setInitPos $pos")
        curProgress = pos
        autoResetPos = pos
    }

    /**
     * Sends the value the same way calculateProgress does: sendAxisEvent first, then the flush
     * call chosen by the device code. Codes other than 0, 1, 2, 8 and 9 get only sendAxisEvent.
     */
    fun reset() {
        curProgress = autoResetPos
        sendAxisEvent(axisDevice.intValue, axisType.intValue, curProgress)
        when(axisDevice.intValue) {
            0 -> {
                trackPad.sendData()
            }
            1 -> {
                keyboard.sendData()
            }
            2 -> {
                Log.e("ds", "reset MCSlider, send gamepad data")
                gamePad.sendData()
            }
            8 -> {
                trackPad.zenrimexMouse.sendData()
            }
            9 -> {
                x360Controller.sendCmd()
            }
        }
    }

    /**
     * Tracks one pointer by id in touchId, with -1 meaning none is tracked. Later pointers cannot
     * take over while one is held.
     */
    override fun onMotionEvent(context: Context, event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only a down with no tracked pointer starts tracking. The id comes from the first
                // entry of pointerList, and its index in this event is looked up because indices
                // and ids can differ.
                if (touchId == -1) {
                    touchId = pointerList.first().id
                    val pointerIdx = event.findPointerIndex(pointerList.first().id)
                    if (pointerIdx != -1)
                        calculateProgress(event.getX(pointerIdx), event.getY(pointerIdx))
                }
            }
            // Tracking ends only when pointerList has exactly one entry at this point. With more
            // entries the tracked id is kept. The reset is sent before touchId is cleared.
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (pointerList.size == 1) {
                    if (isAutoReset)
                        this.reset()
                    touchId = -1
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (touchId != -1) {
                    // findPointerIndex gives -1 when the tracked id is not in this event, and the
                    // move is then ignored.
                    val pointerIdx = event.findPointerIndex(touchId)
                    if (pointerIdx != -1) {
                        calculateProgress(event.getX(pointerIdx), event.getY(pointerIdx))
                    }
                }
            }
        }
    }

    private var touchId = -1

    /**
     * Projects the touch offset from the center onto the rotated track and divides by radius,
     * capping the result at 1. The sign comes from which track end is nearer. Example at rotation
     * 0, center (100, 100), radius 50, begin (50, 100), end (150, 100): a touch at (130, 110)
     * projects to 30, giving 0.6. It stays positive because it is 22.4 from end and 80.6 from
     * begin.
     */
    private fun calculateProgress(ptX: Float, ptY: Float) {
        val diffX = ptX - centerXInPx
        val diffY = ptY - centerYInPx
        val distance = sqrt(diffX * diffX + diffY * diffY)

        val diffX2Begin = ptX - beginX
        val diffY2Begin = ptY - beginY
        val diffX2End = ptX - endX
        val diffY2End = ptY - endY
        val distance2Begin = sqrt(diffX2Begin * diffX2Begin + diffY2Begin * diffY2Begin)
        val distance2End = sqrt(diffX2End * diffX2End + diffY2End * diffY2End)

        // atan of the slope only spans -90 to 90 degrees, so points on opposite sides of the
        // center give the same angle. The abs of the cosine below keeps the length right either
        // way, and the sign is recovered from the begin and end distances.
        val atan = atan(diffY / diffX) - Math.toRadians(sliderRotation.toDouble()).toFloat()

        var projectLen = abs(distance * cos(atan))

        // A touch past a track end is held at full deflection: a projected 60 with radius 50 gives
        // 1.
        if (projectLen > radius)
            projectLen = radius

        var progress = projectLen / radius

        // The begin end maps to the negative half; a touch equally far from both ends keeps the
        // positive sign.
        if (distance2Begin < distance2End)
            progress = -progress

        curProgress = progress
        sendAxisEvent(axisDevice.intValue, axisType.intValue, curProgress)
        when(axisDevice.intValue) {
            0 -> {
                trackPad.sendData()
            }
            1 -> {
                keyboard.sendData()
            }
            2 -> {
                gamePad.sendData()
            }
            8 -> {
                trackPad.zenrimexMouse.sendData()
            }
            9 -> {
                x360Controller.sendCmd()
            }
        }
    }

    /**
     * -1 marks unset. MCSliderView rebuilds size and position from centerX, centerY and barWidth
     * only when centerX is not -1.
     */
    var centerX = -1f
    var centerY = -1f
    var barWidth = -1f
    var barHeight = -1f
    /**
     * These are state holders so that AxisSetupView can write to them directly. The device code
     * picks which sendData or sendCmd call follows sendAxisEvent.
     */
    var axisDevice = mutableIntStateOf(9)
    var axisType = mutableIntStateOf(3)
    /**
     * Turns the drawn box through Modifier.rotate and also places begin and end, so the drawn
     * track and the touch mapping stay aligned.
     */
    var sliderRotation by mutableFloatStateOf(0f) //rotation angle in degrees
    var isAutoReset by mutableStateOf(true)
    var autoResetPos by mutableFloatStateOf(0f)  //auto reset position, [-1.0, 1.0]

    // state
    var curProgress by mutableFloatStateOf(0f)

    /**
     * Pixel geometry in the parent's space, written by MCSliderView. It holds the track center,
     * the two ends at radius from it along sliderRotation, and radius as half the box width.
     */
    var centerXInPx = 0f
    var centerYInPx = 0f
    var beginX = 0f
    var beginY = 0f
    var endX = 0f
    var endY = 0f
    var radius = 0f
    
    var realOffsetX = 0f
    var realOffsetY = 0f
    var realWidth = 0f
    var realHeight = 0f

    /**
     * Besides the base fields, compares the axis, rotation and reset settings and the live
     * curProgress, so two sliders stop being equal once one is moved.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is MCSlider) {
            (other.axisDevice.intValue == axisDevice.intValue
                    && other.axisType.intValue == axisType.intValue
                    && other.sliderRotation == sliderRotation
                    && other.isAutoReset == isAutoReset
                    && other.autoResetPos == autoResetPos
                    && other.curProgress == curProgress
                    && super.equals(other))
        } else {
            false
        }
    }

    /**
     * Mixes the same six values equals checks but leaves out the base fields, so sliders that are
     * equal still hash alike.
     */
    override fun hashCode(): Int {
        var result = axisDevice.intValue.hashCode()
        result = 31 * result + axisType.intValue.hashCode()
        result = 31 * result + sliderRotation.hashCode()
        result = 31 * result + isAutoReset.hashCode()
        result = 31 * result + autoResetPos.hashCode()
        result = 31 * result + curProgress.hashCode()
        return result
    }

    /**
     * Writes empty bar and thumb children, then a shape element with the base position and size
     * plus sliderRotation, then an axis element with the device and type codes. Last comes an
     * isAutoReset element whose text is 1 or 0 and whose attribute carries autoResetPos.
     * curProgress, centerX, centerY and barWidth are not written.
     */
    override fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "slider")
        xmlSerializer.startTag("", "bar")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "bar")
        xmlSerializer.startTag("", "thumb")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "thumb")
        xmlSerializer.startTag("", "shape")
        xmlSerializer.attribute("", "left", mx.toString())
        xmlSerializer.attribute("", "top", my.toString())
        xmlSerializer.attribute("", "width", mWidth.toString())
        xmlSerializer.attribute("", "height", mHeight.toString())
        xmlSerializer.attribute("", "sliderRotation", sliderRotation.toString())
        xmlSerializer.endTag("", "shape")
        xmlSerializer.startTag("", "axis")
        xmlSerializer.attribute("", "device", axisDevice.intValue.toString())
        xmlSerializer.attribute("", "type", axisType.intValue.toString())
        xmlSerializer.endTag("", "axis")
        xmlSerializer.startTag("", "isAutoReset")
        xmlSerializer.attribute("", "autoRestPos", autoResetPos.toString())
        if (isAutoReset)
            xmlSerializer.text("1")
        else
            xmlSerializer.text("0")
        xmlSerializer.endTag("", "isAutoReset")
        xmlSerializer.endTag("", "slider")
    }

}

/**
 * Lays out and draws the slider within a parent of parentSizePixel. It also stores the pixel
 * geometry that touch handling reads.
 */
@Composable
fun MCSliderView(
    parentSizePixel: IntSize,
    mcSlider: MCSlider,
    contentAlpha: Float = 1f
) {
    // Runs once per MCSlider instance shown. A newly displayed slider therefore starts at
    // autoResetPos and sends it, even when isAutoReset is false.
    LaunchedEffect(mcSlider) {
        mcSlider.reset()
    }

    // Square bar sized by barWidth of the shorter parent side, centered on (centerX, centerY)
    if (mcSlider.centerX != -1f) {
        val w: Int = parentSizePixel.width
        val h: Int = parentSizePixel.height
        // Skips the resize while the parent has no measured size, leaving the stored ratios as
        // they are.
        if (w != 0 && h != 0 && w > 0 && h > 0) {
            // Example: a 2000 by 1000 parent with barWidth 0.3 gives minSize 300 px, so mWidth is
            // 0.15 and mHeight is 0.3. With centerX and centerY at 0.5, mx and my become 0.425 and
            // 0.35.
            val minSize = w.coerceAtMost(h) * mcSlider.barWidth
            mcSlider.mWidth = (minSize) / w
            mcSlider.mHeight = (minSize) / h
            mcSlider.mx = mcSlider.centerX - mcSlider.mWidth / 2f
            mcSlider.my = mcSlider.centerY - mcSlider.mHeight / 2f
        }
    }

    // Every composition writes these pixel values back into mcSlider, so they follow changes in
    // parent size and rotation.
    mcSlider.realWidth = (parentSizePixel.width) * mcSlider.mWidth
    mcSlider.realHeight = (parentSizePixel.height) * mcSlider.mHeight

    mcSlider.realOffsetX = (parentSizePixel.width) * mcSlider.mx
    mcSlider.realOffsetY = (parentSizePixel.height) * mcSlider.my
    val density = LocalDensity.current

    // Full deflection is reached at the box's left and right edges before rotation, not at the
    // inner track, which is padded by 10 dp.
    mcSlider.radius = mcSlider.realWidth * 0.5f
    mcSlider.centerXInPx = mcSlider.realOffsetX + mcSlider.realWidth * 0.5f
    mcSlider.centerYInPx = mcSlider.realOffsetY + mcSlider.realHeight * 0.5f


    // Positions use y pointing down, so at rotation 90 begin lies above the center and end below
    // it. calculateProgress measures touches against these points to sign the value.
    mcSlider.beginX =
        (mcSlider.centerXInPx - cos(Math.toRadians(mcSlider.sliderRotation.toDouble())) * mcSlider.radius).toFloat()
    mcSlider.beginY =
        (mcSlider.centerYInPx - sin(Math.toRadians(mcSlider.sliderRotation.toDouble())) * mcSlider.radius).toFloat()

    mcSlider.endX =
        (mcSlider.centerXInPx + cos(Math.toRadians(mcSlider.sliderRotation.toDouble())) * mcSlider.radius).toFloat()
    mcSlider.endY =
        (mcSlider.centerYInPx + sin(Math.toRadians(mcSlider.sliderRotation.toDouble())) * mcSlider.radius).toFloat()

    // Offset comes before rotate, so the box turns about its own center and the drawn track lines
    // up with begin and end.
    Box(
        modifier = Modifier
            .size(
                with(density) { mcSlider.realWidth.toDp() },
                with(density) { mcSlider.realHeight.toDp() }
            )
            .offset(
                with(density) { mcSlider.realOffsetX.toDp() },
                with(density) { mcSlider.realOffsetY.toDp() }
            )
            .rotate(mcSlider.sliderRotation)
            .alpha(contentAlpha),
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .techGlassPanel(999.dp, 0.95f, 0.55f),
            color = Color.Transparent,
            tonalElevation = 0.dp
        ) { }

        val colors = customSliderColors()

        // Disabled, with no-op callbacks, this slider only shows curProgress and never takes
        // touches; input arrives through onMotionEvent. Because it is disabled, the disabled
        // colors from customSliderColors are the ones seen.
        Slider(
            value = mcSlider.curProgress,
            onValueChange = { },
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp),
            enabled = false,
            valueRange = -1f..1f,
            onValueChangeFinished = { },
            colors = colors
        )
    }
    SliderDefaults.colors()
}

/**
 * Only the disabled states are restyled, since the slider in MCSliderView is always drawn
 * disabled.
 */
@Composable
private fun customSliderColors(): SliderColors = SliderDefaults.colors(
    disabledThumbColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.92f),
    disabledInactiveTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f),
    disabledActiveTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
)


/**
 * Every control writes straight into mcSlider's state, so changes apply and show at once with no
 * save step.
 */
@Composable
fun MCSliderBuildView(
    mcSlider: MCSlider,
    onClickClose: () -> Unit,
    onClickRemove: () -> Unit
) {
    val brushes = rememberSciFiPanelBrushes()
    val panelShape = RoundedCornerShape(16.dp)

    MCBuildPanel(
        title = stringResource(R.string.slider),
        subtitle = stringResource(R.string.axis),
        icon = Icons.Filled.Tune,
        true,
        onClickClose = onClickClose
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = panelShape,
                backgroundBrush = brushes.background,
                borderBrush = brushes.border,
                contentPadding = PaddingValues(14.dp)
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Tune,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = stringResource(R.string.axis),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Text(
                        text = stringResource(R.string.slider_axis_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Receives the state holders themselves, so a choice made there changes
                    // axisDevice and axisType directly.
                    AxisSetupView(
                        modifier = Modifier.fillMaxWidth(),
                        name = stringResource(R.string.axis),
                        deviceType = mcSlider.axisDevice,
                        axisType = mcSlider.axisType
                    )
                }
            }
            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = panelShape,
                backgroundBrush = brushes.background,
                borderBrush = brushes.border,
                contentPadding = PaddingValues(14.dp)
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.SyncAlt,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = stringResource(R.string.auto_reset_position),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Text(
                        text = stringResource(R.string.slider_auto_reset_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Turning this off disables the position field and slider below but keeps the
                    // stored autoResetPos.
                    TextSwitchView(
                        text = stringResource(R.string.auto_reset_position),
                        value = mcSlider.isAutoReset
                    ) {
                        mcSlider.isAutoReset = it
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The text is always rebuilt from autoResetPos with two decimals. Input
                        // that fails to parse, such as a lone minus sign, is logged and dropped,
                        // and the text reverts. Commas become dots and the result is clamped: 0,75
                        // gives 0.75 and 3 gives 1.0.
                        OutlinedTextField(
                            value = "%.2f".format(mcSlider.autoResetPos),
                            onValueChange = {
                                try {
                                    mcSlider.autoResetPos = it.replace(',', '.').toFloat().coerceIn(-1f, 1f)
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            },
                            modifier = Modifier.width(96.dp),
                            enabled = mcSlider.isAutoReset,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            label = { Text("Position") },
                            singleLine = true
                        )
                        // Goes through setInitPos, so the live value follows while dragging. The
                        // text field above changes only the reset target.
                        Slider(
                            modifier = Modifier
                                .weight(1f)
                                .semantics { contentDescription = "auto reset position" },
                            enabled = mcSlider.isAutoReset,
                            value = mcSlider.autoResetPos,
                            onValueChange = {
                                mcSlider.setInitPos(it)
                            },
                            valueRange = -1f..1f,
                        )
                    }
                }
            }
            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = panelShape,
                backgroundBrush = brushes.background,
                borderBrush = brushes.border,
                contentPadding = PaddingValues(14.dp)
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.ScreenRotation,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = stringResource(R.string.rotation),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Text(
                        text = stringResource(R.string.slider_rotation_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Shows the angle truncated to whole degrees. Typed values are parsed as
                        // floats and are not limited to the slider's 0 to 360 range.
                        OutlinedTextField(
                            value = mcSlider.sliderRotation.toInt().toString(),
                            onValueChange = {
                                try {
                                    mcSlider.sliderRotation = it.toFloat()
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            },
                            modifier = Modifier.width(96.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            suffix = { Text(text = "°") },
                            label = { Text("Deg") },
                            singleLine = true
                        )
                        // Sets sliderRotation directly, which turns the drawn box and moves begin
                        // and end on the next composition.
                        Slider(
                            modifier = Modifier
                                .weight(1f)
                                .semantics { contentDescription = "rotation" },
                            value = mcSlider.sliderRotation,
                            onValueChange = {
                                mcSlider.sliderRotation = it
                            },
                            valueRange = 0f..360f,
                        )
                    }
                }
            }
            MComponentFrameBuildView(mcSlider) {
                onClickRemove()
            }
        }
    }
}

@Preview
@Composable
fun MCSliderBuildPreview() {
    PCRemoteAndroidTheme {
    }
}
