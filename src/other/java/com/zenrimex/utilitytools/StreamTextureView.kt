/*
 * Turns touches on a streamed picture into remote input and zooms the picture locally. In trackpad
 * mode, single-finger moves are sent as relative motion and taps as clicks. Two-finger drags in
 * the same direction become wheel steps, three-finger drags go out as sendEvent deltas, and a
 * pinch scales the view. In multitouch mode, every pointer is sent as an absolute record in a
 * reused packet. The Matrix `mat` is the shared state: the pinch handler writes it, and the cursor
 * code and multitouch packets map points through it or its inverse.
 */
package com.zenrimex.utilitytools

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.core.view.GestureDetectorCompat
import lib.common.input.MouseInputSender
import lib.common.util.pxToDp
import com.zenrimex.core.ui.screenreceiver.ScreenReceiverActivity
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.ui.ViewInputConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Consumes every touch itself and routes it by touchMode; activity must be set for cursor updates
 * to reach the screen.
 */
class StreamTextureView(context: Context, attrs: AttributeSet) : TextureView(context, attrs) {
    /**
     * Read on every dispatched event, so changing it takes effect from the next event on.
     */
    var touchMode: TouchMode = TouchMode.TRACKPAD

    private val inputSender = MouseInputSender()
    /**
     * A factor of 1 passes finger deltas through unchanged before they are clamped to a byte.
     */
    private val sensitivity = 1f

    /**
     * Kept in unscaled view coordinates; it is mapped through mat whenever it has to match what is
     * drawn.
     */
    internal var cursorPos = PointF()
    /**
     * Set by a pinch and cleared only on the next ACTION_DOWN, so two-finger wheel steps stay off
     * for the rest of that gesture.
     */
    var isScaling = false
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var hasLastTouch = false

    /**
     * Makes onLayout centre the cursor once only, so later layouts keep the user's cursor
     * position.
     */
    private var laidOut = false

    /**
     * Starts as identity. Each pinch multiplies into it, so the factors compound: 1.1 then 1.1
     * gives 1.21.
     */
    internal var mat = Matrix()

    private var scaleDetector: ScaleGestureDetector? = null
    private var gestureDetector: GestureDetectorCompat? = null

    /**
     * Every call through it is null-safe, so with no activity the cursor updates are simply
     * dropped.
     */
    var activity: ScreenReceiverActivity? = null

    /**
     * Maps pts in place (the caller's array changes), clamps the result to the transformed corners
     * (0,0) and (width,height), then maps it back. With an identity mat and width 1080, x=1200
     * becomes 1080.
     */
    fun setCursorPos(pts: FloatArray) {
        val ltPt = floatArrayOf(0f, 0f)
        val rbPt = floatArrayOf(width.toFloat(), height.toFloat())
        mat.mapPoints(pts)
        mat.mapPoints(ltPt)
        mat.mapPoints(rbPt)
        if (pts[0] < ltPt[0]) pts[0] = ltPt[0]
        if (pts[1] < ltPt[1]) pts[1] = ltPt[1]
        if (pts[0] > rbPt[0]) pts[0] = rbPt[0]
        if (pts[1] > rbPt[1]) pts[1] = rbPt[1]


        // Undoing the zoom stores cursorPos in the same unscaled space that onLayout and the pinch
        // pivot use.
        val invMat = Matrix()
        mat.invert(invMat)
        invMat.mapPoints(pts)

        cursorPos.x = pts[0]
        cursorPos.y = pts[1]
        activity?.moveCursorTo(cursorPos)
    }

    enum class TouchMode {
        TRACKPAD, MULTITOUCH
    }

    // bytes 0..1: command and pointer count, then 16 bytes per pointer
    private val packet = ByteArray(162)

    /**
     * Builds the detectors at construction, so dispatchTouchEvent can feed them from the first
     * event on.
     */
    init {
        initDetectors()
    }

    private fun initDetectors() {
        gestureDetector = GestureDetectorCompat(context, GestureListener())
        scaleDetector = ScaleGestureDetector(context, ScaleListener())
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        Log.e("stv", "onlayout, $changed, $left, $top, $right, $bottom")
        if (!laidOut) {
            laidOut = true

            // If the activity or its cursor image is missing, the size counts as 0 and the cursor
            // sits exactly at the centre.
            val cursorWidth = activity?.binding?.cursorImg?.width ?: 0
            val cursorHeight = activity?.binding?.cursorImg?.height ?: 0

            // Offsets by half the cursor image, so its middle lands on the view centre: width 1080
            // with a 40 px image gives 520.
            cursorPos.x = width / 2f - cursorWidth / 2f
            cursorPos.y = height / 2f - cursorHeight / 2f
        }
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection {
        return ViewInputConnection(this, false)
    }

    /**
     * Only gets events in trackpad mode, after trackpadModeEvent has run for the same event.
     */
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            inputSender.click(true, false, false)
            return true
        }

        /**
         * On the second tap's UP, a second click is sent only if that touch lasted under 100 ms,
         * so a quick double tap yields two clicks.
         */
        override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
            if (e?.actionMasked == MotionEvent.ACTION_UP) {
                if (e.eventTime - e.downTime < 100) {
                    inputSender.click(true, false, false)
                    Log.e("ds", "onDoubleTap UP")
                }
            }
            return true
        }


        /**
         * The distances are the previous position minus the current one, so negating them gives
         * forward motion. A 300 px rightward step has distanceX -300, which becomes 300 and is
         * clamped to 127.
         */
        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent?,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // Two pointers fall through to the wheel check, three are sent as deltas, and any
            // other count is ignored.
            if (e2 == null || e2.pointerCount != 2) {
                if (e2 == null || e2.pointerCount != 3)
                    return true

                inputSender.sendEvent(true, false, false, (-distanceX * sensitivity).coerceIn(-128f, 127f).toInt().toByte(), (-distanceY * sensitivity).coerceIn(-128f, 127f).toInt().toByte(), 0)

                return true
            }

            // Each product is positive only when both fingers moved the same non-zero way on that
            // axis since the last historical sample. A drag with exactly zero X change therefore
            // sends no wheel step.
            if (e2.historySize > 0 && !isScaling) {
                val zoomDir =
                    (e2.getX(0) - e2.getHistoricalX(0, 0)) * (e2.getX(1) - e2.getHistoricalX(
                        1,
                        0
                    ))
                val zoomDist =
                    (e2.getY(0) - e2.getHistoricalY(0, 0)) * (e2.getY(1) - e2.getHistoricalY(1, 0))

                if (zoomDir > 0 && zoomDist > 0) {
                    val fingerDist = sqrt(
                        abs(e2.getX(0) - e2.getX(1)) * abs(e2.getX(0) - e2.getX(1))
                                + abs(e2.getY(0) - e2.getY(1)) * abs(e2.getY(0) - e2.getY(1))
                    )
                    // Fingers more than 150 dp apart are treated as a pinch, not a scroll. An
                    // upward drag (distanceY > 0) sends -1 and a downward drag sends +1.
                    if (fingerDist.pxToDp(context) < 150) {
                        if (distanceY > 0)
                            inputSender.sendEvent(false, false, false, 0, 0, -1)

                        else
                            inputSender.sendEvent(false, false, false, 0, 0, 1)
                    }
                }
            }

            return true
        }
    }

    /**
     * Pivots on the cursor as currently drawn, not on the pinch focus, so zooming keeps the cursor
     * in place on screen.
     */
    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            if (detector == null) return super.onScale(detector)
            isScaling = true
            var p = floatArrayOf(cursorPos.x, cursorPos.y)
            mat.mapPoints(p)
            Log.e("onScale", "${detector.focusX}, ${detector.focusY}, ${p[0]}, ${p[1]}")
            mat.postScale(
                detector.scaleFactor,
                detector.scaleFactor,
                p[0],
                p[1]
            )
            // A zero-length animation with fillAfter keeps the transform applied after it ends. It
            // holds mat itself, so each frame reads the matrix's current value.
            val anim = MatrixAnimation(mat)
            anim.duration = 0
            anim.fillAfter = true

            startAnimation(anim)
            return true
        }
    }

    /**
     * Copies the given matrix into the frame's transformation, so the view is drawn with that
     * zoom.
     */
    class MatrixAnimation(private val matrix: Matrix) : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            super.applyTransformation(interpolatedTime, t)
            t?.matrix?.set(matrix)
        }

    }

    /**
     * Skipping super bypasses the view's own touch handling, and returning true claims every
     * gesture. trackpadModeEvent runs first so that isScaling is already reset on ACTION_DOWN
     * before the detectors see the event.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return true

        when (touchMode) {
            TouchMode.TRACKPAD -> {
                trackpadModeEvent(event)
                gestureDetector?.onTouchEvent(event)
                scaleDetector?.onTouchEvent(event)
            }
            TouchMode.MULTITOUCH -> multiTouchModeEvent(event)
        }

        return true
    }

    private fun multiTouchModeEvent(event: MotionEvent): Boolean {
        // Byte 0 depends on whether the client is local, and byte 1 is the pointer count. The
        // records follow, so two fingers give packetLen 2 + 2×16 = 34.
        packet[0] = if (ConnectionMaintainService.connectionHolder.getClient()?.isLocal() == true)
            7
        else 20

        packet[1] = event.pointerCount.toByte()
        var packetLen = 2
        val tf = TouchPacket.flags
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Points are mapped back through the inverse zoom and divided by the view size.
                // With width 1000 and a 2× zoom about (0,0), a touch at x=600 maps to 300 and is
                // sent as 0.3.
                for (i in 0 until event.pointerCount) {
                    val ptrPos = floatArrayOf(event.getX(i), event.getY(i))
                    val mat1 = Matrix()
                    mat.invert(mat1)
                    mat1.mapPoints(ptrPos)

                    // Only the pointer at actionIndex is marked as going down, and the others are
                    // sent as updates.
                    TouchPacket(
                        event.getPointerId(i),
                        if (i == event.actionIndex)
                            tf.flagDown() or tf.flagInRange() or tf.flagInContact()
                        else tf.flagUpdate() or tf.flagInRange() or tf.flagInContact(),
                        ptrPos[0] / width,
                        ptrPos[1] / height
                    ).writeTo(packet, packetLen)
                    packetLen += 16
                }
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.pointerCount) {
                    val ptrPos = floatArrayOf(event.getX(i), event.getY(i))
                    val mat1 = Matrix()
                    mat.invert(mat1)
                    mat1.mapPoints(ptrPos)

                    TouchPacket(
                        event.getPointerId(i),
                        tf.flagUpdate() or tf.flagInRange() or tf.flagInContact(),
                        ptrPos[0] / width,
                        ptrPos[1] / height
                    ).writeTo(packet, packetLen)
                    packetLen += 16
                }
            }
            // The lifting pointer is still in the event, so it is sent with only the up flag and
            // the others stay in contact.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                for (i in 0 until event.pointerCount) {
                    val ptrPos = floatArrayOf(event.getX(i), event.getY(i))
                    val mat1 = Matrix()
                    mat.invert(mat1)
                    mat1.mapPoints(ptrPos)

                    TouchPacket(
                        event.getPointerId(i),
                        if (i == event.actionIndex)
                            tf.flagUp()
                        else tf.flagUpdate() or tf.flagInRange() or tf.flagInContact(),
                        ptrPos[0] / width,
                        ptrPos[1] / height
                    ).writeTo(packet, packetLen)
                    packetLen += 16
                }
            }
        }
        // Actions not handled above, such as cancel, leave packetLen at 2, so nothing is sent.
        if (packetLen > 2) {
            val holder = ConnectionMaintainService.connectionHolder
            if (holder.getClient()?.isLocal() == true) {
                // The plus operator builds a new array with a leading 0 byte, so later events that
                // rewrite packet don't change what the coroutine sends. This path sends all 163
                // bytes, not just packetLen.
                val data = byteArrayOf(0) + packet
                // The client is looked up again inside the coroutine, so if it is gone by then the
                // send is skipped.
                GlobalScope.launch(Dispatchers.Main) {
                    ConnectionMaintainService.connectionHolder.getClient()
                        ?.send(data)
                }
            } else holder.getPacketSender().send(packet, packetLen)
        }

        return true
    }

    private fun trackpadModeEvent(event: MotionEvent): Boolean {
        // The sums restart at zero on every call, so each send carries only this event's delta.
        var accumX = 0f
        var accumY = 0f

        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1 && hasLastTouch) {
            // Each move is measured from the previous event. Motion is limited to the byte range,
            // so a 200 px move arrives as 127.
            val dx = lastTouchX - event.x
            val dy = lastTouchY - event.y
            accumX += -dx * sensitivity
            accumY += -dy * sensitivity

            inputSender.setMotion(
                accumX.coerceIn(-128f, 127f).toInt().toByte(),
                accumY.coerceIn(-128f, 127f).toInt().toByte()
            )
            inputSender.send()
        }
        // Only a one-pointer DOWN or MOVE arms the next delta. After a second finger or an UP, the
        // next move re-anchors instead of jumping.
        hasLastTouch = event.pointerCount == 1 &&
                (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_MOVE)
        lastTouchX = event.x
        lastTouchY = event.y

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isScaling = false
            }
            // Hands the cursor to the activity in zoomed, on-screen coordinates.
            MotionEvent.ACTION_UP -> {
                val p = floatArrayOf(cursorPos.x, cursorPos.y)
                mat.mapPoints(p)

                activity?.setCursorPos2(p)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // downTime is the first finger's down, so this measures the whole gesture. Under
                // 100 ms it sends a click with the third flag set, and otherwise an all-zero
                // sendEvent.
                if (event.eventTime - event.downTime < 100) {
                    inputSender.click(false, false, true)
                } else {
                    inputSender.sendEvent(false, false, false, 0, 0, 0)
                }
            }

        }
        return true
    }
}
