package com.zenrimex.core.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.view.MotionEvent
import com.zenrimex.controls.LayoutParser
import com.zenrimex.utilities.MFile
import java.io.File
import java.io.IOException
import org.xmlpull.v1.XmlSerializer

class MCTouchPad(context: Context) : MComponent() {

    val mTouchPadGestureDetector = MCTouchPadGestureDetector(context)

    internal var iconBitmap: Bitmap? = null
    var text: String? = null

    override fun onMotionEvent(context: Context, event: MotionEvent) {
        mTouchPadGestureDetector.dispatchTouchEvent(event, pointerList)
    }

    fun setupGestures(gestures: Int) {
        mTouchPadGestureDetector.setupGestures(gestures)
    }

    override fun hashCode(): Int {
        var result = mTouchPadGestureDetector.hashCode()
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (iconBitmap?.hashCode() ?: 0)
        return result
    }

    /**
     * Gestures are compared by gesturesValue, not by detector identity; super.equals covers the
     * base component fields.
     */
    override fun equals(other: Any?): Boolean {
        return other is MCTouchPad &&
                other.mTouchPadGestureDetector.gesturesValue == this.mTouchPadGestureDetector.gesturesValue &&
                other.text == this.text &&
                other.iconBitmap == this.iconBitmap &&
                super.equals(other)
    }

    @Throws(IOException::class)
    override fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "touchpad")
        // XmlSerializer accepts attributes only right after startTag and before any child tag or
        // text, so all touchpad attributes must stay ahead of the text element.
        xmlSerializer.attribute("", "sensitivity", mTouchPadGestureDetector.sensitivity.toString())
        xmlSerializer.attribute("", "inputType", "touchpad")
        xmlSerializer.attribute("", "gestures", mTouchPadGestureDetector.gesturesValue.toString())
        xmlSerializer.startTag("", "text")
        // A null text is written as an empty element, so the tag is always present.
        xmlSerializer.text(text ?: "")
        xmlSerializer.endTag("", "text")

        // The background states and upIcon are always written empty; only downIcon carries the
        // saved icon name.
        xmlSerializer.startTag("", "background")
        xmlSerializer.startTag("", "up")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "up")
        xmlSerializer.startTag("", "down")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "down")
        xmlSerializer.endTag("", "background")

        // A fresh random name is generated on every serialize call, so each save writes the icon
        // under a new name. The tag holds an empty string when there is no icon.
        val serializedBitmapName = iconBitmap?.let {
            val bitmapName = MFile.genRandomString()
            LayoutParser.trySaveDrawable(
                savePath,
                bitmapName,
                it
            )
        } ?: ""

        xmlSerializer.startTag("", "downIcon")
        xmlSerializer.text(serializedBitmapName)
        xmlSerializer.endTag("", "downIcon")
        xmlSerializer.startTag("", "upIcon")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "upIcon")
        xmlSerializer.startTag("", "shape")
        xmlSerializer.attribute("", "left", mx.toString())
        xmlSerializer.attribute("", "top", my.toString())
        xmlSerializer.attribute("", "width", mWidth.toString())
        xmlSerializer.attribute("", "height", mHeight.toString())
        xmlSerializer.endTag("", "shape")


        xmlSerializer.endTag("", "touchpad")
    }
}
