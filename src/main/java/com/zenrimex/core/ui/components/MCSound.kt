package com.zenrimex.core.ui.components

import android.content.Context
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenrimex.core.MoApplication
import com.zenrimex.utilities.HelperClass
import java.io.File
import org.xmlpull.v1.XmlSerializer

/**
 * Volume buttons for the connected host. The volume is kept in [0, 1].
 */
class MCSound(
    val onInteracting: () -> Unit = {}
) : MComponent() {
    var volume by mutableFloatStateOf(0.618f)
    var isAdjusting by mutableStateOf(false)
    var adjustCount by mutableStateOf(0)

    override fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "volumeController")
        xmlSerializer.startTag("", "shape")
        xmlSerializer.attribute("", "left", mx.toString())
        xmlSerializer.attribute("", "top", my.toString())
        xmlSerializer.attribute("", "width", mWidth.toString())
        xmlSerializer.attribute("", "height", mHeight.toString())
        xmlSerializer.endTag("", "shape")
        xmlSerializer.endTag("", "volumeController")
    }

    override fun onMotionEvent(context: Context, event: MotionEvent) {
    }

    // Without a connection or host volume access, nothing is requested and volume keeps its
    // current value.
    fun sendGetVolumeCmd() {
        val appIsConnectedToServer = MoApplication.isConnectedToServer()
        val peerConnectionClient = MoApplication.peerConnectionClient
        if (appIsConnectedToServer && peerConnectionClient != null
            && peerConnectionClient.hostCanAccessVolumeInRTC()
        ) {
            // audio command group, get volume
            val msg = byteArrayOf(2, 3)
            //send get volume request to server
            peerConnectionClient.sendToMBusChannel(msg)
        }
    }

    fun sendSetVolumeCmd(vol: Float) {
        val appIsConnectedToServer = MoApplication.isConnectedToServer()
        val peerConnectionClient = MoApplication.peerConnectionClient
        if (appIsConnectedToServer && peerConnectionClient != null
            && peerConnectionClient.hostCanAccessVolumeInRTC()
        ) {
            // Group 2, command 4, then the float's 32 raw bits at offsets 2 to 5. The local volume
            // is stored only when the message is sent.
            val msg = ByteArray(6)
            // audio command group, set volume
            msg[0] = 2
            msg[1] = 4
            HelperClass.intToByteArray(vol.toBits(), msg, 2)
            //send set volume request to server
            peerConnectionClient.sendToMBusChannel(msg)
            volume = vol
        }
    }

    fun increaseSound(){
        // Steps of 0.1, capped at 1, so 0.95 becomes 1.0. The local value changes even when
        // nothing is sent.
        volume = (volume + 0.1f).coerceAtMost(1f)
        sendSetVolumeCmd(volume)

        isAdjusting = true
        // Changes on every press, so observers see repeated presses even while isAdjusting is
        // already true.
        adjustCount++
    }

    fun decreaseSound(){
        volume = (volume - 0.1f).coerceAtLeast(0f)
        sendSetVolumeCmd(volume)

        isAdjusting = true
        adjustCount++
    }
}
