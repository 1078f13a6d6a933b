/*
 * Turns touches on an on-screen circular control into either continuous two-axis values or
 * four-direction press and release inputs, and provides the composables that draw the control and
 * edit its settings. MCJoyStick keeps its configuration as Compose state and receives MotionEvents
 * through onMotionEvent. It clamps each touch point into the track circle with
 * calculateBallCenterPos, stores the result as the ball position, and lets fingerMove turn that
 * position into sends. MCJoyStickView must have run before touches are handled: it writes fullX,
 * fullY, centerX, centerY and circleRadius from the parent size and seeds the ball position, and
 * fingerMove sends nothing without that position. MCJoyStickBuildView and AxisSetupView edit the
 * mode, axis and input states of the same object in place, and serialize writes them out as XML.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenrimex.devices.Input
import java.io.File
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlSerializer
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.playDefaultClickSound
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.core.ui.theme.rememberSciFiPanelBrushes
import com.zenrimex.core.ui.theme.SciFiPanel
import com.zenrimex.core.ui.theme.techGlassPanel
import com.zenrimex.devices.KeyboardInput
import kotlin.math.roundToInt

/**
 * One touch pointer at a time owns the ball, recorded in touchId. In button mode, curDownIndex
 * remembers which of the four direction slots are held, so each move sends only the press and
 * release changes. Slot numbers are the ORIENTATION_INDEX constants and index both downInputs and
 * upInputs.
 */
class MCJoyStick : MComponent() {

    // start input properties
    /**
     * the type of joystick, either a joystick ("axis") or a dpad ("button")
     */
    var inputType = mutableStateOf(INPUT_TYPE_AXIS)

    /**
     * inputs sent when a direction gets pressed in button mode
     */
    var downInputs = mutableStateListOf<Input>()

    /**
     * inputs sent when a direction gets released in button mode
     */
    var upInputs = mutableStateListOf<Input>()

    /**
     * axis to send when the X value of the joystick changes
     */
    var xAxisDevice = mutableStateOf(9)
    /**
     * Paired with xAxisDevice. Both are handed to sendAxisEvent, and the build view's dropdown
     * overwrites the pair together from one chosen entry.
     */
    var xAxisType = mutableStateOf(3)

    /**
     * axis to send when the Y value of the joystick changes
     */
    var yAxisDevice = mutableStateOf(9)
    var yAxisType = mutableStateOf(4)
    // end input properties


    var circleRadius: Float = 0f

    /**
     * Backing Compose state for the ball center in panel pixels. It is null until MCJoyStickView
     * first sees a non-zero parent size, and fingerMove sends nothing while it is null.
     */
    private val ballCenterXState = mutableStateOf<Float?>(null)
    /**
     * The ball's offset lambda in MCJoyStickView reads this property, so every write from touch
     * handling moves the drawn ball.
     */
    var ballCenterX: Float?
        get() = ballCenterXState.value
        set(value) {
            ballCenterXState.value = value
        }

    /**
     * Same role as the X state. Touch handling writes both together, so the pair always describes
     * one point.
     */
    private val ballCenterYState = mutableStateOf<Float?>(null)
    var ballCenterY: Float?
        get() = ballCenterYState.value
        set(value) {
            ballCenterYState.value = value
        }


    /**
     * Returns the point the ball may occupy for a touch at (rawX, rawY). A touch within
     * maxDistance of the center is returned unchanged; a touch outside is pulled back along the
     * same ray onto the circle's edge. Example: center (100,100), maxDistance 60 and raw (200,100)
     * give dX 100 and dist 100, so the result is (160,100).
     */
    private fun calculateBallCenterPos(
        rawX: Float, rawY: Float,
        centerX: Float, centerY: Float,
        maxDistance: Float
    ): PointF {
        val anchorPos = PointF(0f, 0f)
        val dX = rawX - centerX
        val dY = rawY - centerY
        val dist2 = dX * dX + dY * dY
        // Comparing squared distances skips the square root for the in-circle case. A touch
        // exactly on the center gives dist2 0, which passes even when maxDistance is 0. The else
        // branch therefore only runs with dist2 above zero, so dist is never 0 in the division.
        if (dist2 <= maxDistance * maxDistance) {
            anchorPos.x = rawX
            anchorPos.y = rawY
        } else {
            val dist = sqrt(dist2)
            val maxX = dX / dist * maxDistance
            val maxY = dY / dist * maxDistance
            anchorPos.x = centerX + maxX
            anchorPos.y = centerY + maxY
        }
        return anchorPos
    }


    // necessary to transform screen coordinates to widget coordinates
    var fullX = 0f

    // necessary to transform screen coordinates to widget coordinates
    var fullY = 0f

    /**
     * Center of the panel in its own pixel space, which is half its width and height, as set by
     * MCJoyStickView. Ball positions and axis offsets are measured from here.
     */
    var centerX = 0f
    var centerY = 0f

    // pointer id that moved the ball to its current location
    // if no pointer moved the ball, then this is -1
    private var touchId = -1

    // send the inputs matching the current ball position
    private fun fingerMove() {
        // The elvis returns leave fingerMove without sending anything while the ball has no
        // position yet.
        val cur_pos = Pair(
            first = ballCenterX ?: return,
            second = ballCenterY ?: return
        )
        // Offsets of the ball from the center in pixels. Because calculateBallCenterPos clamps the
        // ball, each offset lies within plus or minus circleRadius.
        val xAxisCurrentVal = cur_pos.first - centerX
        val yAxisCurrentVal = cur_pos.second - centerY

        // Axis mode divides each offset by circleRadius, giving -1 to 1 per axis. For example,
        // radius 70 and offset 35 sends 0.5. Screen Y grows downward, so dragging down sends a
        // positive Y value.
        if (inputType.value == INPUT_TYPE_AXIS) {
            val devicesToUpdate = arrayListOf<Int>()

            // xAxis changes
            sendAxisEvent(xAxisDevice.value, xAxisType.value, xAxisCurrentVal / circleRadius)
            devicesToUpdate.add(xAxisDevice.value)

            // yAxis changes
            sendAxisEvent(yAxisDevice.value, yAxisType.value, yAxisCurrentVal / circleRadius)
            // Device numbers are collected without duplicates. A device that carries both axes
            // therefore gets a single send call, made after both of its values are set.
            if (xAxisDevice.value != yAxisDevice.value)
                devicesToUpdate.add(yAxisDevice.value)

            // Each device number picks which holder's send call is made. A number not listed here
            // gets no send call.
            for (i in devicesToUpdate) {
                when (i) {
                    0 -> trackPad.sendData()
                    1 -> keyboard.sendData()
                    2 -> gamePad.sendData()
                    8 -> trackPad.zenrimexMouse.sendData()
                    9 -> x360Controller.sendCmd()
                }
            }
        } else if (inputType.value == INPUT_TYPE_BUTTON) {
            // xAxis and yAxis are not in dead zone
            if (abs(xAxisCurrentVal) >= minOf(centerX, centerY) / 3f ||
                abs(yAxisCurrentVal) >= minOf(centerX, centerY) / 3f
            ) {
                // Button mode past the dead zone. The dead zone is an offset of less than a third
                // of the smaller of centerX and centerY on both axes; for a center of (150,100)
                // the limit is 33.3 px. The angle uses screen Y pointing down, so 0 is right and
                // PI/2 is down.
                var angle = atan2(
                    yAxisCurrentVal.toDouble(),
                    xAxisCurrentVal.toDouble()
                )
                // Mapping into 0..2PI keeps the sector arithmetic non-negative.
                if (angle
                    < 0
                ) angle += Math.PI * 2
                // Shifting by half a sector (PI/8) centers each of the eight 45-degree sectors on
                // its direction before truncation.
                angle += Math.PI / 8
                // Straight down gives PI/2 + PI/8 = 5PI/8, which divided by PI/4 is 2.5, so the
                // index is 2 (down). A direction slightly above right, 31PI/16, gives 33PI/16 over
                // PI/4 = 8.25, and the modulo maps 8 back to 0 (right).
                val index = (
                        angle / (Math.PI / 8 * 2)
                        ).toInt() % 8

                // Even indexes are the four straight directions. Odd indexes are diagonals, which
                // hold two slots at once, so a diagonal presses both neighboring directions.
                targetDownIndex.clear()
                when (index) {
                    0 -> targetDownIndex.add(ORIENTATION_INDEX_RIGHT)
                    1 -> targetDownIndex.addAll(
                        arrayOf(
                            ORIENTATION_INDEX_DOWN,
                            ORIENTATION_INDEX_RIGHT
                        )
                    )

                    2 -> targetDownIndex.add(ORIENTATION_INDEX_DOWN)
                    3 -> targetDownIndex.addAll(
                        arrayOf(
                            ORIENTATION_INDEX_DOWN,
                            ORIENTATION_INDEX_LEFT
                        )
                    )

                    4 -> targetDownIndex.add(ORIENTATION_INDEX_LEFT)
                    5 -> targetDownIndex.addAll(
                        arrayOf(
                            ORIENTATION_INDEX_UP,
                            ORIENTATION_INDEX_LEFT
                        )
                    )

                    6 -> targetDownIndex.add(ORIENTATION_INDEX_UP)
                    7 -> targetDownIndex.addAll(
                        arrayOf(
                            ORIENTATION_INDEX_UP,
                            ORIENTATION_INDEX_RIGHT
                        )
                    )
                }
                // Set differences give the changes since the last move: slots held before but not
                // now are released, and slots wanted now but not yet held are pressed. Unchanged
                // slots send nothing. Slots with no list entry are skipped by getOrNull.
                val releaseIndex: Set<Int> = curDownIndex.minus(targetDownIndex)
                val releaseList = releaseIndex.mapNotNull { upInputs.getOrNull(it) }
                val downIndex: Set<Int> = targetDownIndex.minus(curDownIndex)
                val downList = downIndex.mapNotNull { downInputs.getOrNull(it) }
                // Releases go out before presses. Moving from right to down therefore sends the
                // right release, then the down press.
                for (i in releaseList) {
                    sendInput(i)
                }
                for (i in downList) {
                    sendInput(i)
                }
                // The held set is replaced only after sending, so the next move compares against
                // this move's target.
                curDownIndex.clear()
                curDownIndex.addAll(targetDownIndex)
            }
        }
    }

    /**
     * Scratch set that each fingerMove call clears and refills; its contents only matter during
     * that call.
     */
    private val targetDownIndex: MutableSet<Int> = mutableSetOf()

    // currently pressed indexes
    private val curDownIndex = mutableSetOf<Int>()

    /**
     * Handles touch events of the joystick
     * @param event The original touch event
     */
    override fun onMotionEvent(context: Context, event: MotionEvent) {
        // Event coordinates minus fullX and fullY give positions in the panel's own space. That is
        // the same space as centerX, centerY and the ball state.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // make ball follow this event if no event is currently making the ball follow
                if (touchId == -1) {
                    // Only ACTION_DOWN can claim the ball, using the first entry of pointerList.
                    // The claim stays in touchId even if the index lookup below fails.
                    touchId = pointerList.first().id
                    // findPointerIndex gives -1 when this event carries no such pointer. In that
                    // case the ball does not move, and no inputs or vibration happen.
                    event.findPointerIndex(pointerList.first().id).let { idx ->
                        if (idx != -1) {
                            val anchorPos = calculateBallCenterPos(
                                event.getX(idx) - fullX,
                                event.getY(idx) - fullY,
                                centerX, centerY,
                                circleRadius
                            )
                            ballCenterX = anchorPos.x
                            ballCenterY = anchorPos.y
                            fingerMove()

                            keyVibrate()
                        }
                    }
                }
            }

            // Moves follow only the claiming pointer; moves of any other pointer leave the ball
            // alone.
            MotionEvent.ACTION_MOVE -> {
                if (touchId != -1) {
                    event.findPointerIndex(touchId).let { idx ->
                        if (idx != -1) {
                            val anchorPos = calculateBallCenterPos(
                                event.getX(idx) - fullX,
                                event.getY(idx) - fullY,
                                centerX, centerY,
                                circleRadius
                            )
                            ballCenterX = anchorPos.x
                            ballCenterY = anchorPos.y
                            fingerMove()
                        }
                    }
                }
            }

            // ACTION_POINTER_UP also arrives when one of several pointers lifts. The reset
            // therefore runs only when pointerList holds exactly one entry.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_UP -> {
                if (pointerList.size == 1) {
                    if (touchId != -1) {
                        // When the claiming pointer is still in this event, the method returns
                        // right after launching the coroutine. The reset and its sends then run
                        // later on the main dispatcher, not inside this call.
                        event.findPointerIndex(touchId).let { idx ->
                            if (idx != -1) {
                                val x = event.getX(idx)
                                val y = event.getY(idx)
                                CoroutineScope(Dispatchers.Main).launch {
                                    positionReset(x, y)
                                }
                                return
                            }
                        }
                    }

                    // Fallback when no pointer is claimed or its index is missing: snap to the
                    // center at once. Clamping the center against itself returns the center
                    // unchanged.
                    val anchorPos =
                        calculateBallCenterPos(
                            centerX,
                            centerY,
                            centerX,
                            centerY,
                            circleRadius
                        )
                    ballCenterX = anchorPos.x
                    ballCenterY = anchorPos.y

                    touchId = -1

                    // Releases every held slot in button mode. The following fingerMove then lands
                    // in the dead zone and presses nothing; in axis mode it sends 0 on both axes.
                    if (inputType.value == INPUT_TYPE_BUTTON) {
                        val releaseList = curDownIndex.mapNotNull { upInputs.getOrNull(it) }
                        for (i in releaseList) {
                            sendInput(i)
                        }
                        curDownIndex.clear()
                    }
                    fingerMove()
                }
            }
        }
    }

    /**
     * Returns the ball to the center after the claiming pointer lifts. Button mode snaps back and
     * releases held slots at once. Axis mode glides back in five steps 20 ms apart, sending the
     * axis values of each intermediate position.
     */
    private suspend fun positionReset(eventX: Float, eventY: Float) {
        // touchId is cleared before the glide starts, so a new ACTION_DOWN may claim the ball
        // while the steps are still writing positions.
        touchId = -1
        if (inputType.value == INPUT_TYPE_BUTTON) {
            val anchorPos =
                calculateBallCenterPos(centerX, centerY, centerX, centerY, circleRadius)
            ballCenterX = anchorPos.x
            ballCenterY = anchorPos.y
            val releaseList = curDownIndex.mapNotNull { upInputs.getOrNull(it) }
            for (i in releaseList) {
                sendInput(i)
            }
            curDownIndex.clear()
            fingerMove()
        } else {
            // Each step moves one fifth of the offset measured at release. Example: release at x
            // 160 with center 100 and radius 70 steps through 148, 136, 124, 112 and 100, sending
            // about 0.69, 0.51, 0.34, 0.17 and 0.
            var curX = (eventX - fullX)
            var curY = (eventY - fullY)

            val curDx = centerX - curX
            val dyPerStep = (centerY - curY)
            for (i in 0 until 5) {
                curY += dyPerStep / 5f
                curX += curDx / 5f
                // A release point outside the circle is clamped at each step, so the first steps
                // may keep the ball on the edge.
                val anchorPos = calculateBallCenterPos(
                    curX,
                    curY,
                    centerX,
                    centerY,
                    circleRadius
                )
                ballCenterX = anchorPos.x
                ballCenterY = anchorPos.y
                fingerMove()
                delay(20)
            }
        }
    }


    /**
     * Compares both input lists, the mode, both axis selections and whatever the parent class
     * compares. The ball position and the layout values written by MCJoyStickView are not compared
     * here.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is MCJoyStick) {
            return isInputListEqual(other.downInputs, downInputs) &&
                    isInputListEqual(other.upInputs, upInputs) && other.xAxisDevice.value == xAxisDevice.value &&
                    other.inputType.value == inputType.value && other.xAxisType.value == xAxisType.value &&
                    other.yAxisDevice.value == yAxisDevice.value && other.yAxisType.value == yAxisType.value &&
                    super.equals(other)
        } else
            false
    }

    /**
     * Writes one joystick element: the mode as its type attribute, then the shape as the fractions
     * mx, my, mWidth and mHeight, then the two axis selections. Each list's entries follow through
     * their own serialize, in list order, so the position of each entry still identifies its
     * direction slot.
     */
    override fun serialize(
        savePath: File,
        xmlSerializer: XmlSerializer
    ) {
        xmlSerializer.apply {
            startTag("", "joystick")
            attribute("", "type", inputType.value)

            startTag("", "background")
            text("")
            endTag("", "background")

            startTag("", "ball")
            text("")
            endTag("", "ball")

            startTag("", "shape")
            attribute("", "left", mx.toString())
            attribute("", "top", my.toString())
            attribute("", "width", mWidth.toString())
            attribute("", "height", mHeight.toString())
            endTag("", "shape")

            startTag("", "xAxis")
            attribute("", "device", xAxisDevice.value.toString())
            attribute("", "type", xAxisType.value.toString())
            endTag("", "xAxis")

            startTag("", "yAxis")
            attribute("", "device", yAxisDevice.value.toString())
            attribute("", "type", yAxisType.value.toString())
            endTag("", "yAxis")

            startTag("", "downInputs")
            for (input in downInputs) {
                input.serialize(xmlSerializer)
            }
            endTag("", "downInputs")

            startTag("", "upInputs")
            for (input in upInputs) {
                input.serialize(xmlSerializer)
            }
            endTag("", "upInputs")

            endTag("", "joystick")
        }
    }

    /**
     * Combines the mode, the two list sizes and the four axis values with the multiply-by-31
     * scheme. Only the list sizes count, not their contents, so lists that differ only in content
     * give the same hash.
     */
    override fun hashCode(): Int {
        var result = inputType.value.hashCode()
        result = 31 * result + downInputs.size
        result = 31 * result + upInputs.size
        result = 31 * result + xAxisDevice.value.hashCode()
        result = 31 * result + xAxisType.value.hashCode()
        result = 31 * result + yAxisDevice.value.hashCode()
        result = 31 * result + yAxisType.value.hashCode()
        return result
    }


    companion object {
        /**
         * Mode strings stored in inputType and written as the XML type attribute. The build view
         * writes the same literals directly.
         */
        const val INPUT_TYPE_BUTTON = "button"
        const val INPUT_TYPE_AXIS = "axis"
        private const val PADDING_RATIO = 0.2f
        /**
         * Direction slot numbers, used as positions in downInputs and upInputs and as the values
         * placed in curDownIndex.
         */
        const val ORIENTATION_INDEX_UP = 0
        const val ORIENTATION_INDEX_DOWN = 1
        const val ORIENTATION_INDEX_LEFT = 2
        const val ORIENTATION_INDEX_RIGHT = 3
    }
}

/**
 * Lays out the control from the parent size. On every recomposition it writes the geometry into
 * mcJoyStick's plain fields, which onMotionEvent and fingerMove read.
 */
@Composable
fun MCJoyStickView(
    parentSizePixel: IntSize,
    mcJoyStick: MCJoyStick,
    contentAlpha: Float = 1f,
) {
    val bgWidth = parentSizePixel.width.toFloat()
    val bgHeight = parentSizePixel.height.toFloat()
    // mx, my, mWidth and mHeight are fractions of the parent. For example, mx 0.1 on a 1000 px
    // wide parent puts the panel 100 px from the left.
    mcJoyStick.fullX = bgWidth * mcJoyStick.mx
    mcJoyStick.fullY = bgHeight * mcJoyStick.my

    val panelWidth = bgWidth * mcJoyStick.mWidth
    val panelHeight = bgHeight * mcJoyStick.mHeight
    // The control uses the shorter panel side. Example: a 300x200 px panel gives panelSize 200,
    // ballRadius 30 and a track radius of (200 - 60) / 2 = 70. The ball's edge then never passes
    // 100 px from the center and stays inside the 200 px square.
    val panelSize = if (panelWidth < panelHeight) panelWidth else panelHeight
    val ballRadius = panelSize * 0.3f * 0.5f
    val panelRadius = (panelSize - ballRadius * 2) * 0.5f

    // The ball center may travel up to circleRadius from the panel's midpoint, which is (150,100)
    // in that example.
    mcJoyStick.circleRadius = panelRadius
    mcJoyStick.centerX = panelWidth * 0.5f
    mcJoyStick.centerY = panelHeight * 0.5f

    // Seeding waits for a non-zero parent size and only fills null values, so later positions come
    // from touch handling alone.
    if (parentSizePixel.width != 0 && parentSizePixel.height != 0) {
        if (mcJoyStick.ballCenterX == null) {
            mcJoyStick.ballCenterX = mcJoyStick.centerX
        }
        if (mcJoyStick.ballCenterY == null) {
            mcJoyStick.ballCenterY = mcJoyStick.centerY
        }
    }

    val density = LocalDensity.current
    val fullX = mcJoyStick.fullX
    val fullY = mcJoyStick.fullY

    // The lambda form of offset applies the position at placement, in pixels.
    val positionModifier = Modifier.offset {
        IntOffset(fullX.roundToInt(), fullY.roundToInt())
    }

    val primary = MaterialTheme.colorScheme.primary
    val panelBorder = remember(primary) { primary.copy(alpha = 0.85f) }
    val ballColor = remember(primary) { primary.copy(alpha = 0.95f) }

    val panelWidthDp = with(density) { panelWidth.toDp() }
    val panelHeightDp = with(density) { panelHeight.toDp() }
    // Holds the track's diameter, twice panelRadius. Both track boxes use it as their size and to
    // compute their centering offset.
    val panelRadiusDp = with(density) { (panelRadius * 2).toDp() }
    val ballRadiusPx = ballRadius.roundToInt()
    val ballSizeDp = with(density) { (ballRadius * 2).toDp() }

    Box(
        modifier = Modifier
            .size(width = panelWidthDp, height = panelHeightDp)
            .then(positionModifier)
            .alpha(contentAlpha),
        contentAlignment = Alignment.TopStart
    ) {
        // Both track boxes share one offset and size, centering a circle of that diameter in the
        // panel. The second box adds a 1 dp outline in the primary color.
        Box(
            modifier = Modifier
                .offset(
                    x = (panelWidthDp - panelRadiusDp) * 0.5f,
                    y = (panelHeightDp - panelRadiusDp) * 0.5f
                )
                .size(panelRadiusDp)
                .techGlassPanel(999.dp, 0.95f, 0f)
        )
        Box(
            modifier = Modifier
                .offset(
                    x = (panelWidthDp - panelRadiusDp) * 0.5f,
                    y = (panelHeightDp - panelRadiusDp) * 0.5f
                )
                .size(panelRadiusDp)
                .clip(CircleShape)
                .border(BorderStroke(1.dp, panelBorder), CircleShape)
        )
        // The ball's offset is computed inside its lambda, where ball state is read during
        // placement. Touch writes therefore reposition the ball without recomposing this function.
        // Subtracting ballRadiusPx turns the center into the top-left corner.
        Box(
            modifier = Modifier
                .then(
                    Modifier.offset {
                        // Falls back to the panel center before the ball position has been seeded.
                        val centerX = mcJoyStick.ballCenterX ?: mcJoyStick.centerX
                        val centerY = mcJoyStick.ballCenterY ?: mcJoyStick.centerY
                        IntOffset(
                            centerX.roundToInt() - ballRadiusPx,
                            centerY.roundToInt() - ballRadiusPx
                        )
                    }
                )
                .size(ballSizeDp)
                .clip(CircleShape)
                .background(ballColor)
        )
    }
}


/**
 * Editing panel for one joystick. Every control writes straight into mcJoyStick's state, so edits
 * show up immediately wherever that state is read.
 */
@Composable
fun MCJoyStickBuildView(
    model: MCJoyStickBuildViewModel = viewModel(),
    mcJoyStick: MCJoyStick,
    onClickClose: () -> Unit,
    onClickRemove: () -> Unit,
) {
    // Drag offset of the panel itself in pixels. It is kept across recompositions and starts at 0
    // each time the panel enters composition.
    var mOffsetX by remember { mutableFloatStateOf(0f) }
    var mOffsetY by remember { mutableFloatStateOf(0f) }
    val context = LocalContext.current
    val brushes = rememberSciFiPanelBrushes()
    val panelShape = RoundedCornerShape(22.dp)
    val panelPadding = PaddingValues(14.dp)

    // 编辑面板也需要可拖动
    val offsetModifier = Modifier
        .width(380.dp)
        .offset {
            IntOffset(mOffsetX.roundToInt(), mOffsetY.roundToInt())
        }
        .pointerInput(Unit) {
            // Each drag change is consumed and its amount added to the offset, so the panel
            // follows the finger.
            detectDragGestures(onDrag = { change, dragAmount ->
                change.consume()
                mOffsetX += dragAmount.x
                mOffsetY += dragAmount.y
            })
        }

    SciFiPanel(
        modifier = offsetModifier,
        shape = panelShape,
        backgroundBrush = brushes.background,
        borderBrush = brushes.border,
        contentPadding = panelPadding
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .techGlassPanel(cornerRadius = 18.dp)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Tune, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Column(
                    modifier = Modifier.padding(start = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(R.string.joystick),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = stringResource(R.string.edit),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                IconButton(onClick = {
                    playDefaultClickSound(context)
                    onClickClose()
                }) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .techGlassPanel(cornerRadius = 18.dp)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.control_mode),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelLarge
                )

                // Compares against the literal that INPUT_TYPE_AXIS holds. Any other value counts
                // as button mode and selects the second segment.
                val isAxis = mcJoyStick.inputType.value == "axis"
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    SegmentedButton(
                        selected = isAxis,
                        onClick = { mcJoyStick.inputType.value = "axis" },
                        shape = SegmentedButtonDefaults.itemShape(0, 2),
                        icon = {},
                        label = {
                            Text(text = stringResource(R.string.axis))
                        }
                    )
                    SegmentedButton(
                        selected = !isAxis,
                        onClick = { mcJoyStick.inputType.value = "button" },
                        shape = SegmentedButtonDefaults.itemShape(1, 2),
                        icon = {},
                        label = {
                            Text(text = stringResource(R.string.button))
                        }
                    )
                }
            }

            // Only the section for the current mode is shown. Switching modes leaves the other
            // mode's settings in the object.
            if (mcJoyStick.inputType.value == "axis") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .techGlassPanel(cornerRadius = 18.dp)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(R.string.axis),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelLarge
                    )
                    AxisSetupView(
                        modifier = Modifier
                            .fillMaxWidth(),
                        name = stringResource(R.string.x_axis),
                        deviceType = mcJoyStick.xAxisDevice,
                        axisType = mcJoyStick.xAxisType,
                    )
                    AxisSetupView(
                        modifier = Modifier
                            .fillMaxWidth(),
                        name = stringResource(R.string.y_axis),
                        deviceType = mcJoyStick.yAxisDevice,
                        axisType = mcJoyStick.yAxisType,
                    )
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .techGlassPanel(cornerRadius = 18.dp)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    val expandDirectionInputSelect = remember { mutableStateOf(false) }
                    // 默认方向键映射
                    if (mcJoyStick.downInputs.isEmpty()) {
                        // Defaults fill the slots in ORIENTATION_INDEX order: up, down, left,
                        // right. Each up entry uses the same second argument as its down entry and
                        // 1 instead of 0 as the first. A non-empty list is left as it is.
                        mcJoyStick.downInputs.addAll(
                            listOf(
                                KeyboardInput(0, 26),
                                KeyboardInput(0, 22),
                                KeyboardInput(0, 4),
                                KeyboardInput(0, 7)
                            )
                        )
                    }
                    if (mcJoyStick.upInputs.isEmpty()) {
                        mcJoyStick.upInputs.addAll(
                            listOf(
                                KeyboardInput(1, 26),
                                KeyboardInput(1, 22),
                                KeyboardInput(1, 4),
                                KeyboardInput(1, 7)
                            )
                        )
                    }
                    // Slot chosen by the most recently pressed tune button; InputSelectView's
                    // callback writes to this slot.
                    var selectDirection: Int by remember { mutableIntStateOf(0) }
                    Text(
                        text = stringResource(R.string.button),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelLarge
                    )
                    // Rows appear as up, left, down, right, but each carries its ORIENTATION_INDEX
                    // slot number (0, 2, 1, 3). This keeps each row matched to its stored slot.
                    for ((directionName, icon, label) in listOf(
                        Triple(0, Icons.Default.KeyboardArrowUp, stringResource(R.string.up)),
                        Triple(2, Icons.AutoMirrored.Filled.KeyboardArrowLeft, stringResource(R.string.left)),
                        Triple(1, Icons.Default.KeyboardArrowDown, stringResource(R.string.down)),
                        Triple(3, Icons.AutoMirrored.Filled.KeyboardArrowRight, stringResource(R.string.right)),
                    )) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .techGlassPanel(cornerRadius = 16.dp)
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(icon, contentDescription = label)
                            Column(
                                modifier = Modifier
                                    .padding(start = 10.dp)
                                    .weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = label,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium
                                )
                                // Shows the entry's text, or the text of null when the list has no
                                // entry at this slot.
                                Text(
                                    text = mcJoyStick.downInputs.getOrNull(directionName).toString(),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                            IconButton(onClick = {
                                selectDirection = directionName
                                expandDirectionInputSelect.value = true
                            }) {
                                Icon(Icons.Default.Tune, contentDescription = null)
                            }
                        }
                    }
                    // Indexed assignment needs an existing entry at selectDirection in both lists.
                    // The defaults above supply four entries when the lists start empty.
                    InputSelectView(
                        expand = expandDirectionInputSelect,
                        onInputSelected = { downInput, upInput ->
                            mcJoyStick.downInputs[selectDirection] = downInput
                            mcJoyStick.upInputs[selectDirection] = upInput
                        },
                    )
                }
            }

            HorizontalDivider()
            // Hands the same joystick to the shared frame editor and forwards its trailing
            // callback to onClickRemove.
            MComponentFrameBuildView(mComponent = mcJoyStick, modifier = Modifier.padding(4.dp)) { onClickRemove() }
        }
    }
}

/**
 * Dropdown that edits one axis selection. It shows the name the model gives for the current device
 * and axis pair. Choosing an entry writes that entry's deviceType and keyType into the two
 * MutableStates passed in, which are the joystick's own states.
 */
@Composable
fun AxisSetupView(
    modifier: Modifier = Modifier,
    model: MCJoyStickBuildViewModel = viewModel(),
    name: String,
    deviceType: MutableState<Int>,
    axisType: MutableState<Int>
) {
    val context = LocalContext.current
    var expandDropdown by remember { mutableStateOf(false) }

    // Each expand-change callback plays the click sound and flips the flag, so opening and closing
    // both make the sound.
    ExposedDropdownMenuBox(
        expanded = expandDropdown,
        onExpandedChange = {
            playDefaultClickSound(context)
            expandDropdown = !expandDropdown
        },
        modifier = modifier,
    ) {
        val axisName = model.getDeviceAxisName(deviceType.value, axisType.value)
        OutlinedTextField(
            value = axisName,
            onValueChange = {},
            readOnly = true,
            label = { Text(name) },
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
                .fillMaxWidth()
                .focusable(false),
            textStyle = MaterialTheme.typography.labelSmall,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandDropdown) },
        )
        ExposedDropdownMenu(
            expanded = expandDropdown,
            onDismissRequest = { expandDropdown = false },
        ) {
            // Entries are listed in axisInputMap's iteration order, each labelled by its toString.
            model.axisInputMap.forEach {
                DropdownMenuItem(
                    text = { Text(text = it.toString()) },
                    onClick = {
                        playDefaultClickSound(context)
                        deviceType.value = it.deviceType
                        axisType.value = it.keyType

                        expandDropdown = false
                    })
            }
        }
    }
}

/**
 * Renders only the theme wrapper with empty content.
 */
@Preview(showBackground = true)
@Composable
fun MCJoyStickBuildPreview() {
    PCRemoteAndroidTheme {

    }
}
