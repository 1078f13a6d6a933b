/*
 * Holds a 24-byte gamepad report and sends the whole array to the host on request. Setters write
 * into the shared `gpData` array: a hat value at byte 3, a 32-bit button bitmap at bytes 4 to 7,
 * and eight 16-bit axes, each stored low byte first, at bytes 8 to 23. sendInput routes one input
 * event to the matching setter and may then call sendData. sendData stamps the player index and a
 * transport-specific type byte before sending.
 */
package com.zenrimex.devices

import android.util.Log
import com.zenrimex.core.MoApplication
import java.io.IOException

class ZenrimexGamePad {
    /**
     * Bytes 0 to 2 hold the type, the player index and a zero byte. The rest holds the state at
     * the companion offsets.
     */
    private val gpData: ByteArray
    /**
     * When true, sendInput sleeps 80 ms after each event, blocking the calling thread.
     */
    private var simulateHumanInput : Boolean = false

    init {
        gpData = ByteArray(DATA_LENGTH)
        for (i in 0 until DATA_LENGTH)
            gpData[i] = 0

        //DATA_TYPE_GAMEPAD
        gpData[0] = 0x32

        //player id
        gpData[1] = 0

        //DGMP_FULL
        gpData[2] = 0
    }

    private fun pOVChange(bData: Byte) {
        gpData[POV_POS] = bData
    }

    /**
     * Button n lives at bit n % 8 of byte BUTTON_POS + n / 8. For example, button 10 is mask 0x04
     * of byte 5. Only that bit changes, so other buttons keep their state. IDs 0 to 31 fall inside
     * the button bytes.
     */
    private fun buttonStateChange(buttonID: Int, bState: Boolean) {
        if (bState) {
            gpData[BUTTON_POS + buttonID / 8] = (gpData[BUTTON_POS + buttonID / 8].toInt() or (1 shl buttonID % 8)).toByte()
        } else {
            gpData[BUTTON_POS + buttonID / 8] = (gpData[BUTTON_POS + buttonID / 8].toInt() and (1 shl buttonID % 8).inv()).toByte()
        }
    }

    /**
     * Stores the value low byte first. For example, 0x1234 puts 0x34 at byte 16 and 0x12 at byte
     * 17, and -1 puts 0xFF in both.
     */
    fun axisZChange(sData: Short) {
        Log.e("ds", "axisZChange " + sData)
        gpData[AXIS_Z_POS] = sData.toByte()
        gpData[AXIS_Z_POS + 1] = (sData.toInt() shr 8).toByte()
    }

    fun axisRZChange(sData: Short) {
        gpData[AXIS_RZ_POS] = sData.toByte()
        gpData[AXIS_RZ_POS + 1] = (sData.toInt() shr 8).toByte()
    }

    fun axisXChange(sData: Short) {
        gpData[AXIS_X_POS] = sData.toByte()
        gpData[AXIS_X_POS + 1] = (sData.toInt() shr 8).toByte()
    }

    fun axisYChange(sData: Short) {
        gpData[AXIS_Y_POS] = sData.toByte()
        gpData[AXIS_Y_POS + 1] = (sData.toInt() shr 8).toByte()
    }

    fun axisRXChange(sData: Short) {
        gpData[AXIS_RX_POS] = sData.toByte()
        gpData[AXIS_RX_POS + 1] = (sData.toInt() shr 8).toByte()
    }

    fun axisRYChange(sData: Short) {
        gpData[AXIS_RY_POS] = sData.toByte()
        gpData[AXIS_RY_POS + 1] = (sData.toInt() shr 8).toByte()
    }

    fun axisSliderChange(sData: Short) {
        gpData[AXIS_SLIDER_POS] = sData.toByte()
        gpData[AXIS_SLIDER_POS + 1] = (sData.toInt() shr 8).toByte()
    }

    fun axisDialChange(sData: Short) {
        gpData[AXIS_DIAL_POS] = sData.toByte()
        gpData[AXIS_DIAL_POS + 1] = (sData.toInt() shr 8).toByte()
    }

    /**
     * Clears every button, axis and hat value, then restores the header bytes the initializer
     * sets. Nothing is sent.
     */
    fun reset() {
        Log.d("ds", "Reset ZenrimexGamePad")
        for (i in 0 until DATA_LENGTH)
            gpData[i] = 0

        gpData[0] = 0x32
        gpData[1] = 0
        gpData[2] = 0
    }

    /**
     * playerID counts from 1, so playerID 2 becomes index 1, while both 0 and 1 give index 0.
     */
    fun sendData() {
        if (playerID != 0)
            gpData[1] = (playerID - 1).toByte()
        else
            gpData[1] = 0

        // The server path uses type 0x04, prepends 0x00 and sends asynchronously. The `bth` path
        // sets type 0x32 and sends synchronously, and an IOException there is only printed.
        if (MoApplication.isConnectedToServer) {
            gpData[0] = 0x04
            MoApplication.peerConnectionClient?.let {
                val sendData = byteArrayOf(0x00) + gpData
                it.sendToMBusChannelAsync(sendData)
            }
        } else {
            MoApplication.bth?.let {
                gpData[0] = 0x32
                try {
                    it.send(gpData)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        }
    }

    /**
     * keyType 0 sets the hat from the low 8 bits of value. keyType 1 changes a button: action 0
     * presses it, 1 releases it, and other actions leave it alone. Each other pair of codes feeds
     * one axis with the low 16 bits of value. Unknown keyTypes change nothing but are still sent.
     */
    fun sendInput(input: GamePadInput) {
        when (input.keyType) {
            0 -> pOVChange(input.value.toByte())
            1 -> if (input.action == 0)
                buttonStateChange(input.value, true)
            else if (input.action == 1)
                buttonStateChange(input.value, false)
            4, 10 -> axisXChange(input.value.toShort())
            5, 11 -> axisYChange(input.value.toShort())
            2, 8 -> axisZChange(input.value.toShort())
            6, 12 -> axisRXChange(input.value.toShort())
            7, 13 -> axisRYChange(input.value.toShort())
            3, 9 -> axisRZChange(input.value.toShort())
            14, 16 -> axisSliderChange(input.value.toShort())
            15, 17 -> axisDialChange(input.value.toShort())
        }

        // action 2 is a move; it is sent with a later event
        if (input.action != 2) {
            sendData()
        }

        if (simulateHumanInput) {
            try {
                Thread.sleep(80)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * playerID lives in the companion, so setting it affects every ZenrimexGamePad.
     */
    companion object {
        var playerID = 0
        private const val DATA_LENGTH = 24
        private const val POV_POS = 3
        private const val BUTTON_POS = 4
        private const val AXIS_X_POS = 8
        private const val AXIS_Y_POS = 10
        private const val AXIS_RX_POS = 12
        private const val AXIS_RY_POS = 14
        private const val AXIS_Z_POS = 16
        private const val AXIS_RZ_POS = 18
        private const val AXIS_SLIDER_POS = 20
        private const val AXIS_DIAL_POS = 22
        const val DGMP_FULL: Byte = 0
        const val DINPUT_PLAYER_ID = "dinput_player_id"
    }
}
