package com.zenrimex.testing

import android.view.InputDevice
import android.view.MotionEvent

/** A game controller's motion event with one axis moved, as Android hands it to an activity. */
fun joystickEvent(axis: Int, value: Float): MotionEvent = MotionEvent.obtain(
    0, 0, MotionEvent.ACTION_MOVE, 1,
    arrayOf(MotionEvent.PointerProperties().apply { id = 0 }),
    arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(axis, value) }),
    0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0
)
