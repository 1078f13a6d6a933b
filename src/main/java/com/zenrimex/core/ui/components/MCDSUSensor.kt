package com.zenrimex.core.ui.components

import android.content.Context
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.xmlpull.v1.XmlSerializer

class MCDSUSensor : MComponent() {
    var isInitialEnable: Boolean by mutableStateOf(false)

    /**
     * Equal only when both flags match and the base class also judges the two equal.
     */
    override fun equals(other: Any?): Boolean {
        val sameClass = other is MCDSUSensor && other.isInitialEnable == isInitialEnable
        return sameClass && super.equals(other)
    }

    /**
     * Hashes only the flag; objects equal under equals always share it, so their hashes match.
     */
    override fun hashCode(): Int {
        return isInitialEnable.hashCode()
    }

    override fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        xmlSerializer.run {
            startTag("", "dsuSensor")
            startTag("", "isInitialEnable")
            // The flag is written as the text 1 or 0, not true or false.
            if (isInitialEnable) {
                text("1")
            } else {
                text("0")
            }
            endTag("", "isInitialEnable")
            startTag("", "shape")
            attribute("", "left", mx.toString())
            attribute("", "top", my.toString())
            attribute("", "width", mWidth.toString())
            attribute("", "height", mHeight.toString())
            endTag("", "shape")
            endTag("", "dsuSensor")
        }
    }

    override fun onMotionEvent(context: Context, event: MotionEvent) {

    }
}
