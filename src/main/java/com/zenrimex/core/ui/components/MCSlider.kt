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

/**
 * Linear axis control. The touch position maps to a progress in [-1, 1], which is sent on the
 * device chosen by axisDevice.
 */
class MCSlider: MComponent() {
    /**
     * Sets both the live value and the value a release snaps back to, so the slider starts and
     * resets at the same place.
     */
    fun setInitPos(pos: Float) {
        Log.e("ds", "setInitPos $pos")
        curProgress = pos
        autoResetPos = pos
    }

    /**
     * Restores autoResetPos and pushes it. An axisDevice other than 0, 1, 2, 8 or 9 records the
     * axis event but flushes nothing.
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

    override fun onMotionEvent(context: Context, event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only the first touch claims the slider. Later fingers are ignored until it is
                // released.
                if (touchId == -1) {
                    touchId = pointerList.first().id
                    val pointerIdx = event.findPointerIndex(pointerList.first().id)
                    if (pointerIdx != -1)
                        calculateProgress(event.getX(pointerIdx), event.getY(pointerIdx))
                }
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Resets only when the last tracked pointer lifts, so lifting an extra finger
                // keeps the value.
                if (pointerList.size == 1) {
                    if (isAutoReset)
                        this.reset()
                    touchId = -1
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves are followed only for the pointer that claimed the slider.
                if (touchId != -1) {
                    val pointerIdx = event.findPointerIndex(touchId)
                    if (pointerIdx != -1) {
                        calculateProgress(event.getX(pointerIdx), event.getY(pointerIdx))
                    }
                }
            }
        }
    }

    private var touchId = -1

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

        // Angle of the touch from the center, relative to the slider axis. diffX of 0 gives an
        // infinite ratio and ±π/2, so straight-across touches still work. atan folds opposite
        // directions together, so the sign is lost here and recovered from the end distances
        // below.
        val atan = atan(diffY / diffX) - Math.toRadians(sliderRotation.toDouble()).toFloat()

        // Length of the touch vector along the axis. With rotation 0 and radius 100, a touch 50 px
        // right of center gives 50 and progress 0.5.
        var projectLen = abs(distance * cos(atan))

        // Touches past either end give full deflection rather than values beyond 1.
        if (projectLen > radius)
            projectLen = radius

        var progress = projectLen / radius

        // The sign comes from the nearer end. Closer to begin means negative, which gives the [-1,
        // 1] range.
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

    var centerX = -1f
    var centerY = -1f
    var barWidth = -1f
    var barHeight = -1f
    var axisDevice = mutableIntStateOf(9)
    var axisType = mutableIntStateOf(3)
    var sliderRotation by mutableFloatStateOf(0f) //rotation angle in degrees
    var isAutoReset by mutableStateOf(true)
    var autoResetPos by mutableFloatStateOf(0f)  //auto reset position, [-1.0, 1.0]

    // state
    var curProgress by mutableFloatStateOf(0f)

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
     * Compares settings and the current value only. Position and pixel geometry do not count.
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

    override fun hashCode(): Int {
        var result = axisDevice.hashCode()
        result = 31 * result + axisType.hashCode()
        result = 31 * result + sliderRotation.hashCode()
        result = 31 * result + isAutoReset.hashCode()
        result = 31 * result + autoResetPos.hashCode()
        result = 31 * result + curProgress.hashCode()
        return result
    }

    override fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "slider")
        // bar and thumb are written as empty elements.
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
        // XmlSerializer accepts attributes only directly after startTag, so autoRestPos must be
        // written before the 1/0 text.
        xmlSerializer.attribute("", "autoRestPos", autoResetPos.toString())
        if (isAutoReset)
            xmlSerializer.text("1")
        else
            xmlSerializer.text("0")
        xmlSerializer.endTag("", "isAutoReset")
        xmlSerializer.endTag("", "slider")
    }

}
