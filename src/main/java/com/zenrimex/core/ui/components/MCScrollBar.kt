package com.zenrimex.core.ui.components

import android.content.Context
import android.view.MotionEvent
import com.zenrimex.utilities.HelperClass

class MCScrollBar : MComponent() {
    override fun onMotionEvent(context: Context, event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                // Sends a zero wheel value on release, but only when exactly one pointer is
                // tracked.
                if (pointerList.size == 1) {
                    trackPad.zenrimexMouse.mouseWheel(0)
                    trackPad.zenrimexMouse.sendData()
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (pointerList.size != 1) {
                    return
                }

                val referenceTouch = pointerList.first()

                val index = event.findPointerIndex(referenceTouch.id)
                if (index == -1) return
                // This is positive when the finger moves up, because Y decreases upward.
                val moveY = referenceTouch.preY - event.getY(index)
                val dy = HelperClass.px2dip(moveY)
                // Sends at most one wheel step per move event. Movement within plus or minus 1
                // after px2dip sends nothing.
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
