/*
 * Holds a five-byte mouse report (header, button bits, X, Y, wheel) and sends the whole report
 * each time sendData runs. It goes over the peer connection when a server link is up and through
 * bth otherwise. The setters only change the stored bytes, so values carry into later sends until
 * they are rewritten. mouseEvent sets every field and sends under the instance lock in one step,
 * and clickEvent builds a timed press and release from it.
 */
package com.zenrimex.devices

import com.zenrimex.core.MoApplication
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ZenrimexMouse {
    private val mouseData = byteArrayOf(
        2, //deviceID
        0, //BTN_DOWN
        0, //address X
        0, //address Y
        0 //W
    )

    fun setId(id: Byte) {
        mouseData[0] = id
    }

    @Synchronized
    fun lButtonChange(isDown: Boolean) {
        // Bit 0 is left, bit 1 is right and bit 2 is middle, and each setter touches only its own
        // bit.
        if (isDown)
            mouseData[1] = (mouseData[1].toInt() or (1 shl 0)).toByte()
        else
            mouseData[1] = (mouseData[1].toInt() and (1 shl 0).inv()).toByte()
    }

    @Synchronized
    fun rButtonChange(isDown: Boolean) {
        if (isDown)
            mouseData[1] = (mouseData[1].toInt() or (1 shl 1)).toByte()
        else
            mouseData[1] = (mouseData[1].toInt() and (1 shl 1).inv()).toByte()
    }

    @Synchronized
    internal fun mButtonChange(isDown: Boolean) {
        if (isDown)
            mouseData[1] = (mouseData[1].toInt() or (1 shl 2)).toByte()
        else
            mouseData[1] = (mouseData[1].toInt() and (1 shl 2).inv()).toByte()
    }

    fun mouseMove(x: Byte, y: Byte) {
        mouseData[2] = x
        mouseData[3] = y
    }

    fun mouseMoveX(x: Byte) {
        mouseData[2] = x
    }

    fun mouseMoveY(y: Byte) {
        mouseData[3] = y
    }

    fun mouseWheel(data: Byte) {
        mouseData[4] = data
    }

    @Synchronized
    fun mouseEvent(
        isLDown: Boolean, isMDown: Boolean, isRDown: Boolean,
        x: Byte, y: Byte,
        wheel: Byte
    ) {
        lButtonChange(isLDown)
        mButtonChange(isMDown)
        rButtonChange(isRDown)
        mouseMove(x, y)
        mouseWheel(wheel)
        sendData()
    }

    fun clickEvent(isLeft: Boolean, isMiddle: Boolean, isRight: Boolean) {
        // Returns at once. A new coroutine on the default dispatcher presses, waits 50 ms, then
        // releases all three buttons, including any held by another caller.
        CoroutineScope(Dispatchers.Default).launch {
            mouseEvent(isLeft, isMiddle, isRight, 0, 0, 0)
            delay(50)
            mouseEvent(false, false, false, 0, 0, 0)
        }
    }

    @Synchronized
    fun sendData() {
        // Byte 0 becomes 0x00 behind an extra leading 0 byte for the peer link, or 0x02 for bth.
        // An IOException from bth is printed and dropped.
        if (MoApplication.isConnectedToServer) {
            mouseData[0] = 0x00
            MoApplication.peerConnectionClient?.sendToMBusChannelAsync(byteArrayOf(0) + mouseData)
        } else {
            MoApplication.bth?.let { bth ->
                mouseData[0] = 0x02
                try {
                    bth.send(mouseData)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
