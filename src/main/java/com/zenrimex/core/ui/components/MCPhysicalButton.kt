package com.zenrimex.core.ui.components

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenrimex.devices.Input
import java.io.File
import org.xmlpull.v1.XmlSerializer

class MCPhysicalButton : MComponent() {

    var keyCode by mutableIntStateOf(KeyEvent.KEYCODE_VOLUME_DOWN)
    var motionAxis by mutableIntStateOf(-1)
    var motionAxisTriggerValue by mutableFloatStateOf(0f)
    var script = mutableStateOf("")
    var downInputs = mutableStateListOf<Input>()
    var upInputs = mutableStateListOf<Input>()

    /**
     * Input lists are compared with isInputListEqual, and script is compared by its current value
     * rather than by the state holder.
     */
    override fun equals(other: Any?): Boolean {
        val o = other as? MCPhysicalButton ?: return false

        return isInputListEqual(o.downInputs, downInputs)
                && isInputListEqual(o.upInputs, upInputs)
                && o.script.value == script.value
                && o.keyCode == keyCode
                && o.motionAxis == motionAxis
                && o.motionAxisTriggerValue == motionAxisTriggerValue
    }

    override fun hashCode(): Int {
        // Fields are combined with the usual multiply-by-31 scheme, so changing their order
        // changes the hash.
        var result = keyCode
        result = 31 * result + motionAxis
        result = 31 * result + script.hashCode()
        result = 31 * result + downInputs.hashCode()
        result = 31 * result + upInputs.hashCode()
        result = 31 * result + motionAxisTriggerValue.hashCode()
        return result
    }

    override fun onMotionEvent(context: Context, event: MotionEvent) {

    }

    /**
     * Writes one physicalButton element whose children always come in this fixed order: keyCode,
     * motionAxis, motionAxisTriggerValue, downInputs, upInputs. Numbers are written as text, so
     * the default trigger value comes out as "0.0".
     */
    override fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "physicalButton")
        xmlSerializer.startTag("", "keyCode")
        xmlSerializer.text(keyCode.toString())
        xmlSerializer.endTag("", "keyCode")
        xmlSerializer.startTag("", "motionAxis")
        xmlSerializer.text(motionAxis.toString())
        xmlSerializer.endTag("", "motionAxis")
        xmlSerializer.startTag("", "motionAxisTriggerValue")
        xmlSerializer.text(motionAxisTriggerValue.toString())
        xmlSerializer.endTag("", "motionAxisTriggerValue")
        xmlSerializer.startTag("", "downInputs")
        // An empty list still produces an empty downInputs element.
        for (input in downInputs) {
            input.serialize(xmlSerializer)
        }
        xmlSerializer.endTag("", "downInputs")
        xmlSerializer.startTag("", "upInputs")
        for (input in upInputs) {
            input.serialize(xmlSerializer)
        }
        xmlSerializer.endTag("", "upInputs")
        xmlSerializer.endTag("", "physicalButton")
    }


}
