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
    var xAxisType = mutableStateOf(3)

    /**
     * axis to send when the Y value of the joystick changes
     */
    var yAxisDevice = mutableStateOf(9)
    var yAxisType = mutableStateOf(4)
    // end input properties


    var circleRadius: Float = 0f

    /**
     * Null until the first touch places the ball, so fingerMove sends nothing before then.
     */
    private val ballCenterXState = mutableStateOf<Float?>(null)
    var ballCenterX: Float?
        get() = ballCenterXState.value
        set(value) {
            ballCenterXState.value = value
        }

    private val ballCenterYState = mutableStateOf<Float?>(null)
    var ballCenterY: Float?
        get() = ballCenterYState.value
        set(value) {
            ballCenterYState.value = value
        }


    private fun calculateBallCenterPos(
        rawX: Float, rawY: Float,
        centerX: Float, centerY: Float,
        maxDistance: Float
    ): PointF {
        val anchorPos = PointF(0f, 0f)
        val dX = rawX - centerX
        val dY = rawY - centerY
        val dist2 = dX * dX + dY * dY
        // Squared distances are compared so sqrt only runs when clamping. In that branch dist >
        // maxDistance ≥ 0, so the division never hits zero. For example, with centre (100,100),
        // radius 50 and raw (200,100), dist is 100 and the ball lands at (150,100).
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

    var centerX = 0f
    var centerY = 0f

    // pointer id that moved the ball to its current location
    // if no pointer moved the ball, then this is -1
    private var touchId = -1

    // send the inputs matching the current ball position
    private fun fingerMove() {
        // Does nothing until the ball has a position.
        val cur_pos = Pair(
            first = ballCenterX ?: return,
            second = ballCenterY ?: return
        )
        val xAxisCurrentVal = cur_pos.first - centerX
        val yAxisCurrentVal = cur_pos.second - centerY

        if (inputType.value == INPUT_TYPE_AXIS) {
            val devicesToUpdate = arrayListOf<Int>()

            // xAxis changes
            sendAxisEvent(xAxisDevice.value, xAxisType.value, xAxisCurrentVal / circleRadius)
            devicesToUpdate.add(xAxisDevice.value)

            // yAxis changes
            sendAxisEvent(yAxisDevice.value, yAxisType.value, yAxisCurrentVal / circleRadius)
            // When both axes share a device, it is flushed only once, after both values are
            // written.
            if (xAxisDevice.value != yAxisDevice.value)
                devicesToUpdate.add(yAxisDevice.value)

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
            if (abs(xAxisCurrentVal) >= centerX / 3f ||
                abs(yAxisCurrentVal) >= centerY / 3f
            ) {
                var angle = atan2(
                    yAxisCurrentVal.toDouble(),
                    xAxisCurrentVal.toDouble()
                )
                if (angle
                    < 0
                ) angle += Math.PI * 2
                // Adding a 22.5° offset centres each 45° sector on a direction, so the integer
                // part of angle / 45° picks the sector. For example, 10° becomes 32.5°, giving
                // index 0 (right), and 350° becomes 372.5°, giving index 8, which wraps to 0
                // through % 8. Screen Y grows downward, so 90° (index 2) is down.
                angle += Math.PI / 8
                val index = (
                        angle / (Math.PI / 8 * 2)
                        ).toInt() % 8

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
                // Held directions that are no longer targeted are released before the new ones are
                // pressed. Only the differences are sent, so holding one direction across moves
                // sends nothing more.
                val releaseIndex: Set<Int> = curDownIndex.minus(targetDownIndex)
                // Directions with no configured input at that index are skipped, not treated as an
                // error.
                val releaseList = releaseIndex.mapNotNull { upInputs.getOrNull(it) }
                val downIndex: Set<Int> = targetDownIndex.minus(curDownIndex)
                val downList = downIndex.mapNotNull { downInputs.getOrNull(it) }
                for (i in releaseList) {
                    sendInput(i)
                }
                for (i in downList) {
                    sendInput(i)
                }
                curDownIndex.clear()
                curDownIndex.addAll(targetDownIndex)
            }
        }
    }

    private val targetDownIndex: MutableSet<Int> = mutableSetOf()

    // currently pressed indexes
    private val curDownIndex = mutableSetOf<Int>()

    /**
     * Handles touch events of the joystick
     * @param event The original touch event
     */
    override fun onMotionEvent(context: Context, event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // make ball follow this event if no event is currently making the ball follow
                if (touchId == -1) {
                    // This pointer owns the ball until it lifts. Later ACTION_DOWNs are ignored
                    // while touchId is set.
                    touchId = pointerList.first().id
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

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_UP -> {
                // Acts only when pointerList holds a single pointer.
                if (pointerList.size == 1) {
                    if (touchId != -1) {
                        event.findPointerIndex(touchId).let { idx ->
                            if (idx != -1) {
                                val x = event.getX(idx)
                                val y = event.getY(idx)
                                // x and y are read now because the coroutine runs after this
                                // handler returns. The return skips the immediate snap below,
                                // since positionReset both recentres and releases.
                                CoroutineScope(Dispatchers.Main).launch {
                                    positionReset(x, y)
                                }
                                return
                            }
                        }
                    }

                    // Passing the centre as the raw point returns the centre unchanged.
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

                    // The ball is at centre, which is inside the dead zone, so fingerMove would
                    // not release held directions. They are released here explicitly.
                    if (inputType.value == INPUT_TYPE_BUTTON) {
                        val releaseList = curDownIndex.mapNotNull { upInputs.getOrNull(it) }
                        for (i in releaseList) {
                            sendInput(i)
                        }
                        curDownIndex.clear()
                    }
                    // In axis mode this sends 0 on both axes, since the ball was just put at
                    // centre.
                    fingerMove()
                }
            }
        }
    }

    private suspend fun positionReset(eventX: Float, eventY: Float) {
        // Cleared before the animation, so a new ACTION_DOWN can take the ball while it is still
        // travelling back.
        touchId = -1
        if (inputType.value == INPUT_TYPE_BUTTON) {
            // Button mode snaps straight to centre. Only axis mode animates the return.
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
            var curX = (eventX - fullX)
            var curY = (eventY - fullY)

            val curDx = centerX - curX
            val dyPerStep = (centerY - curY)
            // Five steps 20 ms apart, each covering a fifth of the offset. For example, release at
            // dx 50 gives 40, 30, 20, 10, 0. The last step lands exactly on centre, so the final
            // axis value sent is 0.
            for (i in 0 until 5) {
                curY += dyPerStep / 5f
                curX += curDx / 5f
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


    override fun equals(other: Any?): Boolean {
        return if (other is MCJoyStick) {
            // Compares the held values, not the state holders, together with the inherited fields.
            return isInputListEqual(other.downInputs, downInputs) &&
                    isInputListEqual(other.upInputs, upInputs) && other.xAxisDevice.value == xAxisDevice.value &&
                    other.inputType.value == inputType.value && other.xAxisType.value == xAxisType.value &&
                    other.yAxisDevice.value == yAxisDevice.value && other.yAxisType.value == yAxisType.value &&
                    super.equals(other)
        } else
            false
    }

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

    override fun hashCode(): Int {
        var result = inputType.hashCode()
        result = 31 * result + downInputs.hashCode()
        result = 31 * result + upInputs.hashCode()
        result = 31 * result + xAxisDevice.hashCode()
        result = 31 * result + xAxisType.hashCode()
        result = 31 * result + yAxisDevice.hashCode()
        result = 31 * result + yAxisType.hashCode()
        return result
    }


    companion object {
        const val INPUT_TYPE_BUTTON = "button"
        const val INPUT_TYPE_AXIS = "axis"
        private const val PADDING_RATIO = 0.2f
        /**
         * Indexes into downInputs and upInputs. A list shorter than 4 leaves the missing
         * directions without input.
         */
        const val ORIENTATION_INDEX_UP = 0
        const val ORIENTATION_INDEX_DOWN = 1
        const val ORIENTATION_INDEX_LEFT = 2
        const val ORIENTATION_INDEX_RIGHT = 3
    }
}
