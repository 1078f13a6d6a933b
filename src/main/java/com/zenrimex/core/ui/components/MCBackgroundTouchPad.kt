/*
 * Wraps a touch pad gesture detector in a component: motion events go straight to the detector,
 * whose gesture flags and sensitivity drive equality, hashing and XML saving.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.view.MotionEvent
import java.io.File
import java.io.IOException
import org.xmlpull.v1.XmlSerializer

/**
 * Full-size touch area that dispatches its motion events to the touch pad gesture detector.
 */
class MCBackgroundTouchPad(context: Context) : MComponent() {

    val mTouchPadGestureDetector = MCTouchPadGestureDetector(context)

    init {
        mx = 0f
        my = 0f
        mWidth = 1f
        mHeight = 1f
    }

    fun setupGestures(gestures: Int) {
        mTouchPadGestureDetector.setupGestures(gestures)
    }

    /**
     * The inherited pointerList is passed along with each event.
     */
    override fun onMotionEvent(context: Context, event: MotionEvent) {
        mTouchPadGestureDetector.dispatchTouchEvent(event, pointerList)
    }

    override fun equals(other: Any?): Boolean {
        return if (other !is MCBackgroundTouchPad) {
            false
        } else {
            other.mTouchPadGestureDetector.gesturesValue == mTouchPadGestureDetector.gesturesValue &&
                    other.mTouchPadGestureDetector.sensitivity == mTouchPadGestureDetector.sensitivity
        }
    }

    @Throws(IOException::class)
    override  fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        // Writes an empty bgtouchpad element; XmlSerializer needs the attributes written after
        // startTag and before endTag.
        xmlSerializer.startTag("", "bgtouchpad")
        xmlSerializer.attribute("", "sensitivity", mTouchPadGestureDetector.sensitivity.toString() + "")
        xmlSerializer.attribute("", "gestures", mTouchPadGestureDetector.gesturesValue.toString())
        xmlSerializer.endTag("", "bgtouchpad")
    }

    /**
     * Hashing gesturesValue alone stays consistent with equals, since equal pads always share that
     * value.
     */
    override fun hashCode(): Int {
        return mTouchPadGestureDetector.gesturesValue
    }

}
