/*
 * Turns touches on a trackpad surface into mouse reports sent through
 * MComponent.trackPad.zenrimexMouse. dispatchTouchEvent handles raw events first: it moves the
 * pointer with one finger and right-clicks when a second finger lifts. It then passes every event
 * to a GestureDetectorCompat whose listener handles two-finger wheel scrolling, three-finger
 * dragging, long-press dragging and taps. Both paths share preX and preY, the main pointer id, the
 * per-gesture VelocityTracker and isLTapDragActive, which onLongPress sets and a tap or pointer-up
 * clears. The boolean flags switch each gesture on or off, and sensitivity scales every movement.
 */
package com.zenrimex.controls

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import androidx.core.view.GestureDetectorCompat
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.utilities.HelperClass
import kotlin.math.abs

class MTouchPadGestureDetector(val context: Context) {
    private val gestureDetector: GestureDetectorCompat =
        GestureDetectorCompat(context, MyGestureListener())
    /**
     * Obtained on ACTION_DOWN and recycled on ACTION_UP or ACTION_CANCEL, so it is null between
     * gestures. While it is null, the speed factors fall back to zero velocity.
     */
    var velocityTracker: VelocityTracker? = null
    var mainPointerId = 0

    /**
     * -1 means there is no previous position; ACTION_MOVE sends movement only when both values are
     * at least zero.
     */
    var preX = -1f
    var preY = -1f

    internal var sensitivity = DEFAULT_SENSITIVITY

    var oneFingerClick = true
    var oneFingerMove = true
    var twoFingerRightClick = true
    var twoFingerScroll = true
    var threeFingerDrag = true
    var oneFingerLongTapDrag = true

    /**
     * Set by onLongPress. Cleared by a single tap or by a second finger lifting, each of which
     * also releases the left button.
     */
    var isLTapDragActive = false

    /**
     * Always returns true so the view keeps receiving the rest of the gesture.
     */
    fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new tracker per gesture; ACTION_UP or ACTION_CANCEL recycles it.
                velocityTracker = VelocityTracker.obtain()
                velocityTracker?.apply {
                    clear()
                    addMovement(ev)
                }
                mainPointerId = ev.getPointerId(0)
                preX = ev.x
                preY = ev.y
                // Sends a wheel value of 0 at the start of each touch.
                MComponent.trackPad.zenrimexMouse.mouseWheel(0)
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                // Moves the cursor only with exactly one finger down that is still the first one
                // placed. This happens when plain moving is on, or during an active long-press
                // drag.
                if ((oneFingerMove || oneFingerLongTapDrag && isLTapDragActive) && ev.pointerCount == 1 && ev.getPointerId(
                        0
                    ) == mainPointerId
                ) {
                    // A unit of 1 gives velocity in pixels per millisecond.
                    velocityTracker?.computeCurrentVelocity(1)


                    var outputX: Byte = 0
                    var outputY: Byte = 0

                    if (preX >= 0 && preY >= 0) {
                        val deltaXpx = preX - ev.x
                        val deltaXdp = HelperClass.px2dip(deltaXpx)

                        val deltaYpx = preY - ev.y
                        val deltaYdp = HelperClass.px2dip(deltaYpx)

                        //make the mouse move faster with higher velocity
                        val resultX =
                            -deltaXdp * (1.0 + (velocityTracker?.xVelocity?.let { abs(it) } ?: 0f) * 0.3) * sensitivity
                        // Example: with sensitivity 1.3, a finger moving right by 5 dp at 2 px/ms
                        // gives 5 * (1 + 2 * 0.3) * 1.3 = 10.4, which is sent as 10. Faster swipes
                        // grow the step, and each axis is clamped to -128..127 to fit a byte.
                        if (resultX.toInt() < Byte.MIN_VALUE) outputX = Byte.MIN_VALUE else if (resultX.toInt() > Byte.MAX_VALUE) outputX =
                            Byte.MAX_VALUE else outputX = resultX.toInt().toByte()

                        val resultY =
                            -deltaYdp * (1.0 + (velocityTracker?.yVelocity?.let { abs(it) } ?: 0f) * 0.3) * sensitivity
                        if (resultY.toInt() < Byte.MIN_VALUE) outputY = Byte.MIN_VALUE else if (resultY.toInt() > Byte.MAX_VALUE) outputY =
                            Byte.MAX_VALUE else outputY = resultY.toInt().toByte()
                        // A zero step on both axes sends nothing.
                        if (outputX.toInt() != 0 || outputY.toInt() != 0) {

                            MComponent.trackPad.zenrimexMouse.mouseMove(outputX, outputY)
                            MComponent.trackPad.zenrimexMouse.sendData()
                            ev.findPointerIndex(0)
                        }
                    }

                }
                // Follows the main pointer even while other fingers are down, so its next delta
                // starts from where that finger really is.
                for (index in 0 until ev.pointerCount) {
                    if (mainPointerId == ev.getPointerId(index)) {
                        preX = ev.getX(index)
                        preY = ev.getY(index)
                    }
                }
            }
            // A second finger lifting ends any long-press drag first. If less than 100 ms has
            // passed since the first finger touched down, it sends a right click; otherwise it
            // sends an all-zero mouseEvent.
            MotionEvent.ACTION_POINTER_UP -> {
                if (twoFingerRightClick) {
                    if (isLTapDragActive) {
                        MComponent.trackPad.zenrimexMouse.lButtonChange(false)
                        MComponent.trackPad.zenrimexMouse.mouseMove(0, 0)
                        isLTapDragActive = false
                    }
                    if (ev.eventTime - ev.downTime < 100) {
                        MComponent.trackPad.zenrimexMouse.clickEvent(
                            false,
                            isMiddle = false,
                            isRight = true
                        )
                    } else {
                        MComponent.trackPad.zenrimexMouse.mouseEvent(
                            false,
                            isMDown = false,
                            isRDown = false,
                            0,
                            0,
                            0
                        )
                    }
                }
            }
            // Clears the previous position so the next gesture's first move does not jump from
            // this one's last point.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                preX = -1f
                preY = -1f
                velocityTracker?.recycle()
                velocityTracker = null

            }
        }
        gestureDetector.onTouchEvent(ev)
        return true
    }


    private inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // Refreshes velocity in px/ms for the three-finger speed factor.
            velocityTracker?.computeCurrentVelocity(1)
            // Distances are the previous minus the current position, truncated to whole dp, so
            // movement under 1 dp between callbacks gives 0.
            val distanceXinInt = HelperClass.px2dip(distanceX).toInt()
            val distanceYinInt = HelperClass.px2dip(distanceY).toInt()

            // Two fingers send one wheel step per callback, however far they moved: -1 when
            // distanceY is positive and 1 when it is negative.
            if (e2.pointerCount == 2 && twoFingerScroll) {
                if (distanceYinInt > 0) {
                    MComponent.trackPad.zenrimexMouse.mouseEvent(false, false, false, 0, 0, -1)
                } else if (distanceYinInt < 0) {
                    MComponent.trackPad.zenrimexMouse.mouseEvent(false, false, false, 0, 0, 1)
                }
            } else if (e2.pointerCount == 3 && threeFingerDrag) {

                var outputX: Byte = 0
                var outputY: Byte = 0

                //make the mouse move faster with higher velocity
                val resultX =
                    -distanceXinInt * (1.0 + (velocityTracker?.xVelocity?.let { abs(it) } ?: 0f) * 0.45) * sensitivity
                // Uses the same clamped formula as one-finger moves, but with 0.45 per px/ms. For
                // example, 4 dp at 1 px/ms and sensitivity 1.3 gives 4 * 1.45 * 1.3 = 7.54, sent
                // as 7. Negating the distance makes the step follow the fingers.
                if (resultX.toInt() < Byte.MIN_VALUE) outputX = Byte.MIN_VALUE else if (resultX.toInt() > Byte.MAX_VALUE) outputX =
                    Byte.MAX_VALUE else outputX = resultX.toInt().toByte()

                val resultY =
                    -distanceYinInt * (1.0 + (velocityTracker?.yVelocity?.let { abs(it) } ?: 0f) * 0.45) * sensitivity

                if (resultY.toInt() < Byte.MIN_VALUE) outputY = Byte.MIN_VALUE else if (resultY.toInt() > Byte.MAX_VALUE) outputY =
                    Byte.MAX_VALUE else outputY = resultY.toInt().toByte()

                MComponent.trackPad.zenrimexMouse.mouseEvent(
                    true, false, false,
                    outputX, outputY, 0
                )
            }

            return true
        }

        /**
         * Starts a drag by holding the left button, sending it at once and vibrating. Later
         * one-finger moves then drag, even when oneFingerMove is off.
         */
        override fun onLongPress(e: MotionEvent) {
            super.onLongPress(e)
            if (oneFingerLongTapDrag) {
                isLTapDragActive = true
                MComponent.trackPad.zenrimexMouse.lButtonChange(true)
                MComponent.trackPad.zenrimexMouse.mouseMove(0, 0)
                MComponent.trackPad.zenrimexMouse.sendData()
                MComponent.keyVibrate()
            }
        }

        /**
         * A tap after a long-press drag releases the left button instead of clicking.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (isLTapDragActive) {
                MComponent.trackPad.zenrimexMouse.lButtonChange(false)
                MComponent.trackPad.zenrimexMouse.mouseMove(0, 0)
                MComponent.trackPad.zenrimexMouse.sendData()
                isLTapDragActive = false
                MComponent.keyVibrate()
            } else if (oneFingerClick) MComponent.trackPad.zenrimexMouse.clickEvent(
                true,
                isMiddle = false,
                isRight = false
            )
            return true
        }

        /**
         * On the second tap's up, adds a left click when that tap lasted under 100 ms.
         */
        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
            if (e.actionMasked == MotionEvent.ACTION_UP && oneFingerClick && e.eventTime - e.downTime < 100)
                MComponent.trackPad.zenrimexMouse.clickEvent(
                    true,
                    isMiddle = false,
                    isRight = false
                )
            return true
        }
    }

    /**
     * DEFAULT is the starting sensitivity. MIN and MAX are not applied anywhere in this class.
     */
    companion object {
        const val DEFAULT_SENSITIVITY = 1.3f
        const val MIN_SENSITIVITY = 0.8f
        const val MAX_SENSITIVITY = 1.8f
    }
}
