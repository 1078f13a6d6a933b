/*
 * Turns the Android MotionEvents of a touch pad into mouse actions, which it passes to
 * MComponent.trackPad.zenrimexMouse. dispatchTouchEvent switches on the masked action. ACTION_DOWN
 * starts a VelocityTracker, records where the first pointer started and may launch a long-press
 * coroutine. ACTION_MOVE turns the first pointer's offset from preX/preY into byte-clamped deltas,
 * and the number of entries in pointerList picks pointer move, wheel scroll or left-button drag.
 * ACTION_UP picks a click, right click, drag release or long-tap release from maxDownPointCount
 * and elapsed time. That state, with isMoveGestureDetected, isLTapDragActive and
 * longPressDetectJob, carries over from event to event, and the six Compose flags decide which
 * gestures react.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenrimex.utilities.HelperClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue
import kotlin.math.sqrt

/**
 * Callers must pass every event of a gesture in order, with a pointerList whose first entry is the
 * tracked pointer; DOWN, MOVE and UP call first() on it, so it must not be empty for those
 * actions.
 */
class MCTouchPadGestureDetector(val context: Context) {

    // when the move distance of a gesture is less than MOVE_GESTURE_DETECTED_DISTANCE_DP,
    // we treat it as click or right click
    // otherwise, we treat it as moving gesture
    var isMoveGestureDetected = false

    /**
     * Obtained on each ACTION_DOWN and recycled and set to null on ACTION_UP, so it is null
     * between gestures; that is why every use goes through ?.
     */
    private var velocityTracker: VelocityTracker? = null

    /**
     * Incremented on each DOWN and POINTER_DOWN and never decremented on POINTER_UP, so it holds
     * the most fingers seen in the gesture: put two fingers down, lift one, and it still reads 2
     * at ACTION_UP.
     */
    var maxDownPointCount = 0

    /**
     * Delay in ms before an unmoved single finger counts as a long press.
     */
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout()

    // if long press gesture is triggered and L Key is down, set it to true
    // if oneFingerLongTapDrag is off, this flag will be ignored
    private var isLTapDragActive by mutableStateOf(false)

    /**
     * Pending long-press coroutine; cancelled by a second finger, a pointer lift, a move past the
     * threshold, ACTION_UP or ACTION_CANCEL.
     */
    var longPressDetectJob: Job? = null
    /**
     * Pixel position of the first pointer at ACTION_DOWN; it is written here and not read anywhere
     * in this class.
     */
    var mainDownX = 0f
    var mainDownY = 0f

    /**
     * Each bit sets one flag, and bits that are clear turn the flag off; for example 0x0B
     * (0x01+0x02+0x08) enables click, move and scroll and disables right click, three-finger drag
     * and long-tap drag. gesturesValue is the inverse mapping.
     */
    fun setupGestures(gestures: Int) {
        oneFingerClick = (gestures and 0x01) > 0
        oneFingerMove = (gestures and 0x02) > 0
        twoFingerRightClick = (gestures and 0x04) > 0
        twoFingerScroll = (gestures and 0x08) > 0
        threeFingerDrag = (gestures and 0x10) > 0
        oneFingerLongTapDrag = (gestures and 0x20) > 0
    }

    /**
     * Rebuilds the mask with the same bits used by setupGestures, so the two round-trip; the
     * default flags give 0x1F.
     */
    val gesturesValue: Int get() {
        var gestures = 0
        if (oneFingerClick) {
            gestures = gestures or 0x01
        }
        if (oneFingerMove) {
            gestures = gestures or 0x02
        }
        if (twoFingerRightClick) {
            gestures = gestures or 0x04
        }
        if (twoFingerScroll) {
            gestures = gestures or 0x08
        }
        if (threeFingerDrag) {
            gestures = gestures or 0x10
        }
        if (oneFingerLongTapDrag) {
            gestures = gestures or 0x20
        }

        return gestures
    }

    /**
     * Pointer speed multiplier, expected between [MIN_SENSITIVITY] and [MAX_SENSITIVITY]
     */
    var sensitivity by mutableFloatStateOf(DEFAULT_SENSITIVITY)


    /**
     * Compose state, so UI that reads these recomposes when they change; dispatchTouchEvent reads
     * them when each event arrives, so a change takes effect mid-gesture.
     */
    var oneFingerClick by mutableStateOf(true)
    var oneFingerMove by mutableStateOf(true)
    var twoFingerRightClick by mutableStateOf(true)
    var twoFingerScroll by mutableStateOf(true)
    var threeFingerDrag by mutableStateOf(true)
    var oneFingerLongTapDrag by mutableStateOf(false)

    /**
     * Only an active job is cancelled; the reference stays set after cancelling.
     */
    private fun cancelLongPressDetectJob() {
        if (longPressDetectJob?.isActive == true) {
            longPressDetectJob?.cancel()
        }
    }

    private fun getPointsDistance(translateX: Float, translateY: Float): Float {
        return sqrt(translateX * translateX + translateY * translateY)
    }


    /**
     * Returns true for every action.
     */
    fun dispatchTouchEvent(event: MotionEvent, pointerList: List<MotionPointer>): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                ++maxDownPointCount
                // Releases a tracker left over from a gesture that ended without ACTION_UP, for
                // example after ACTION_CANCEL, before obtaining a new one.
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().apply {
                    clear()
                    addMovement(event)
                }

                // findPointerIndex returns -1 if the pointer is not in this event; mainDownX/Y
                // then keep their old values.
                val index = event.findPointerIndex(pointerList.first().id)
                if (index != -1) {
                    mainDownX = event.getX(index)
                    mainDownY = event.getY(index)
                }

                // Armed only when no long-tap drag is already held, so the tap that releases a
                // held drag cannot start a new one.
                if (!isLTapDragActive && oneFingerLongTapDrag) {
                    // Runs on Dispatchers.Default, so the mouse calls and the isLTapDragActive
                    // write after the delay happen off the caller's thread.
                    longPressDetectJob = CoroutineScope(Dispatchers.Default).launch {
                        Log.e("ds", "long press detect begin $longPressTimeout")
                        delay(longPressTimeout.toLong())
                        // if it is not cancelled, it means user made a long tap
                        if (oneFingerLongTapDrag) {
                            // While this is true, the single-pointer move branch runs even with
                            // oneFingerMove off. If the timeout exceeds CLICK_TRIGGER_DURATION_MS,
                            // the lift that ends the long press comes too late to release, so the
                            // button stays down until a later quick one-finger tap.
                            isLTapDragActive = true
                            MComponent.trackPad.zenrimexMouse.lButtonChange(true)
                            // move with no delta to send down event now
                            MComponent.trackPad.zenrimexMouse.mouseMove(0, 0)
                            MComponent.trackPad.zenrimexMouse.sendData()
                            MComponent.keyVibrate()
                        }
                        Log.e("ds", "long press detect success")
                    }
                }

                MComponent.trackPad.zenrimexMouse.mouseWheel(0)
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second or third finger cancels the long press, so a multi-finger gesture never
                // turns into a long-tap drag.
                ++maxDownPointCount
                cancelLongPressDetectJob()
                Log.e("ds", "ACTION_POINTER_DOWN $maxDownPointCount")
            }

            MotionEvent.ACTION_POINTER_UP -> {
                cancelLongPressDetectJob()
            }

            MotionEvent.ACTION_MOVE -> {
                // Every move is fed to the tracker whichever branch runs, so velocities cover the
                // whole gesture.
                velocityTracker?.addMovement(event)
                // The branch depends on the current number of pointers: 1 moves the pointer, 2
                // scrolls, 3 drags with the left button. With one pointer and neither move flag
                // set, nothing happens.
                if ((oneFingerMove || (oneFingerLongTapDrag && isLTapDragActive)) && pointerList.size == 1) {
                    // A units value of 1 gives velocity in pixels per millisecond.
                    velocityTracker?.computeCurrentVelocity(1)
                    pointerList.first().apply {
                        // A negative preX or preY skips the event, since there is no earlier
                        // position to measure from.
                        if (preX >= 0 && preY >= 0) {
                            event.findPointerIndex(pointerList.first().id).let { index ->
                                if (index == -1) {
                                    return@let
                                }

                                // The translation is previous minus current, so it is positive
                                // when the finger moves left or up; it is negated below to get the
                                // mouse delta.
                                val translationXInDp = HelperClass.px2dip(preX - event.getX(index))
                                val translationYInDp = HelperClass.px2dip(preY - event.getY(index))

                                // Once the threshold is crossed, the flag stays set until
                                // ACTION_UP; it blocks the tap and right-click branches there and
                                // stops the long press.
                                if (!isMoveGestureDetected
                                    && getPointsDistance(
                                        translationXInDp, translationYInDp
                                    ) > MOVE_GESTURE_DETECTED_DISTANCE_DP
                                ) {
                                    isMoveGestureDetected = true
                                    cancelLongPressDetectJob()
                                }

                                val deltaX = -translationXInDp
                                val speedXAdd =
                                    velocityTracker?.xVelocity?.absoluteValue ?: 0.0f
                                // Speed adds acceleration while the sign comes from deltaX, and
                                // toInt truncates toward zero. Example: deltaX 4, xVelocity 2
                                // px/ms, sensitivity 1.3 gives 4 * 1.6 * 1.3 = 8.32, so 8.
                                val deltaXS = (deltaX * (1 + speedXAdd * 0.30) * sensitivity).toInt()
                                // The result is clamped to -128..127, so a computed 300 is sent as
                                // 127 rather than wrapping.
                                val deltaXByte: Byte = when {
                                    deltaXS < Byte.MIN_VALUE -> Byte.MIN_VALUE
                                    deltaXS > Byte.MAX_VALUE -> Byte.MAX_VALUE
                                    else -> deltaXS.toByte()
                                }

                                val deltaY = -translationYInDp
                                val speedYAdd =
                                    velocityTracker?.yVelocity?.absoluteValue ?: 0.0f
                                val deltaYS = (deltaY * (1 + speedYAdd * 0.30) * sensitivity).toInt()
                                val deltaYByte: Byte = when {
                                    deltaYS < Byte.MIN_VALUE -> Byte.MIN_VALUE
                                    deltaYS > Byte.MAX_VALUE -> Byte.MAX_VALUE
                                    else -> deltaYS.toByte()
                                }

                                // Moves that truncate to zero on both axes are dropped, not
                                // accumulated, so very slow motion sends nothing.
                                if (deltaXByte != (0).toByte() || deltaYByte != (0).toByte()) {
                                    MComponent.trackPad.zenrimexMouse.mouseMove(deltaXByte, deltaYByte)
                                    MComponent.trackPad.zenrimexMouse.sendData()
                                    event.findPointerIndex(0)
                                }
                            }
                        }
                    }
                } else if (twoFingerScroll && pointerList.size == 2) {
                    // Only the sign of the first pointer's vertical translation counts, which
                    // means one wheel step per move event. A finger moving up (positive
                    // translation) sends wheel -1, and moving down sends wheel 1.
                    pointerList.first().apply {
                        if (preX >= 0 && preY >= 0) {
                            event.findPointerIndex(pointerList.first().id).let { index ->
                                if (index == -1) {
                                    return@let
                                }

                                val translationXInDp = HelperClass.px2dip(preX - event.getX(index))
                                val translationYInDp = HelperClass.px2dip(preY - event.getY(index))

                                // The same threshold as the one-finger branch, so scrolling also
                                // blocks a click at ACTION_UP.
                                if (!isMoveGestureDetected
                                    && getPointsDistance(
                                        translationXInDp, translationYInDp
                                    ) > MOVE_GESTURE_DETECTED_DISTANCE_DP
                                ) {
                                    isMoveGestureDetected = true
                                    cancelLongPressDetectJob()
                                }
                                Log.e("ds", "twoFingerScroll $translationYInDp " )
                                if (translationYInDp > 0) {
                                    MComponent.trackPad.zenrimexMouse.mouseEvent(
                                        isLDown = false,
                                        isRDown = false,
                                        isMDown = false,
                                        x = 0,
                                        y = 0,
                                        wheel = -1
                                    )
                                } else if (translationYInDp < 0) {
                                    MComponent.trackPad.zenrimexMouse.mouseEvent(
                                        isLDown = false,
                                        isRDown = false,
                                        isMDown = false,
                                        x = 0,
                                        y = 0,
                                        wheel = 1
                                    )
                                }
                            }
                        }
                    }

                } else if (pointerList.size == 3 && threeFingerDrag) {
                    // Same delta math as one-finger move, but with the speed term weighted 0.45;
                    // deltaX 4, speed 2 and sensitivity 1.3 give 4 * 1.9 * 1.3 = 9.88, so 9.
                    pointerList.first().apply {
                        if (preX >= 0 && preY >= 0) {
                            val index = event.findPointerIndex(pointerList.first().id)
                            // A pointer missing from this event skips the rest of the block.
                            if (index == -1) return@apply
                            val translationXInDp = HelperClass.px2dip(preX - event.getX(index))
                            val translationYInDp = HelperClass.px2dip(preY - event.getY(index))

                            if (!isMoveGestureDetected
                                && getPointsDistance(
                                    translationXInDp, translationYInDp
                                ) > MOVE_GESTURE_DETECTED_DISTANCE_DP
                            ) {
                                isMoveGestureDetected = true
                                cancelLongPressDetectJob()
                            }

                            val deltaX = -translationXInDp
                            val speedXAdd = velocityTracker?.xVelocity?.absoluteValue ?: 0.0f
                            val deltaXS = (deltaX * (1 + speedXAdd * 0.45) * sensitivity).toInt()
                            val deltaXByte: Byte = when {
                                deltaXS < Byte.MIN_VALUE -> Byte.MIN_VALUE
                                deltaXS > Byte.MAX_VALUE -> Byte.MAX_VALUE
                                else -> deltaXS.toByte()
                            }

                            val deltaY = -translationYInDp
                            val speedYAdd = velocityTracker?.yVelocity?.absoluteValue ?: 0.0f
                            val deltaYS = (deltaY * (1 + speedYAdd * 0.45) * sensitivity).toInt()
                            val deltaYByte: Byte = when {
                                deltaYS < Byte.MIN_VALUE -> Byte.MIN_VALUE
                                deltaYS > Byte.MAX_VALUE -> Byte.MAX_VALUE
                                else -> deltaYS.toByte()
                            }

                            // The left-button flag is set on every three-finger move, with zero
                            // deltas included; this call is not followed by sendData as the
                            // one-finger branch is.
                            MComponent.trackPad.zenrimexMouse.mouseEvent(true, false, false, deltaXByte, deltaYByte, 0)
                        }
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                // The tracker is set to null below, so the next ACTION_DOWN always obtains a fresh
                // one.
                cancelLongPressDetectJob()

                try {
                    velocityTracker?.recycle()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
                velocityTracker = null

                Log.e("ds", "ACTION_UP isMoveGestureDetected $isMoveGestureDetected, $maxDownPointCount, ${System.currentTimeMillis() - pointerList.first().downTime}")
                // A tap needs exactly one finger over the whole gesture and a lift within 300 ms
                // of the first pointer's downTime. A held long-tap drag is released first;
                // otherwise, a lift 250 ms after touching down with no move past the threshold
                // sends a left click.
                if (maxDownPointCount == 1 && System.currentTimeMillis() - pointerList.first().downTime < CLICK_TRIGGER_DURATION_MS) {
                    if (isLTapDragActive) {
                        MComponent.trackPad.zenrimexMouse.lButtonChange(false)
                        MComponent.trackPad.zenrimexMouse.mouseMove(0, 0)
                        MComponent.trackPad.zenrimexMouse.sendData()

                        isLTapDragActive = false
                        MComponent.keyVibrate()
                        Log.e("ds", "long press canceled ${System.currentTimeMillis() - pointerList.first().downTime}")
                    } else if (oneFingerClick && !isMoveGestureDetected) {
                        Log.e("ds", "left click ${System.currentTimeMillis() - pointerList.first().downTime}")
                        MComponent.trackPad.zenrimexMouse.clickEvent(true, false, false)
                    }


                } else if (twoFingerRightClick && maxDownPointCount == 2 && System.currentTimeMillis() - pointerList.first().downTime < CLICK_TRIGGER_DURATION_MS) {
                    // A right click needs two fingers at most, the last lift within 300 ms of the
                    // first pointer's downTime, and no move past the threshold; clickEvent then
                    // gets (false, false, true).
                    if (!isMoveGestureDetected) {
                        Log.e("ds", "right click ${System.currentTimeMillis() - pointerList.first().downTime}")
                        MComponent.trackPad.zenrimexMouse.clickEvent(false, false, true)
                    }
                } else if (threeFingerDrag && maxDownPointCount == 3) {
                    // Ends a three-finger drag with every button flag false and zero deltas; no
                    // time limit applies.
                    MComponent.trackPad.zenrimexMouse.mouseEvent(
                        isLDown = false,
                        isRDown = false,
                        isMDown = false,
                        x = 0,
                        y = 0,
                        wheel = 0
                    )
                }

                // last pointer lifted: reset the pointer count and send a zero move
                if (pointerList.size == 1) {
                    // Reset only when the lifting pointer is the last in pointerList, so the next
                    // gesture starts counting from zero.
                    maxDownPointCount = 0
                    MComponent.trackPad.zenrimexMouse.mouseMove(0, 0)
                }

                // Cleared on every lift, so the next gesture can produce a click again.
                isMoveGestureDetected = false
            }

            MotionEvent.ACTION_CANCEL -> {
                // Only the long-press job is stopped; the tracker, the counters and the drag flag
                // are left as they are.
                cancelLongPressDetectJob()
            }

        }
        return true
    }

    companion object {
        /**
         * Compared with the px2dip distance from preX/preY within a single move event; it is not
         * summed across events.
         */
        const val MOVE_GESTURE_DETECTED_DISTANCE_DP = 5 // 5dp
        /**
         * Starting value for sensitivity; this class does not enforce MIN_SENSITIVITY or
         * MAX_SENSITIVITY when the value is set.
         */
        const val DEFAULT_SENSITIVITY = 1.3f
        const val MIN_SENSITIVITY = 0.8f
        const val MAX_SENSITIVITY = 1.8f

        const val LONG_RESS_DURATION_MS = 3000

        /**
         * Longest time in ms between the first pointer's downTime and ACTION_UP for a lift to
         * count as a left or right click.
         */
        const val CLICK_TRIGGER_DURATION_MS = 300 // 300ms
    }
}
