/*
 * Keeps a 15-byte controller report in memory, lets callers change its buttons, triggers and stick
 * axes, and sends the whole report on demand. sendInput routes an X360ControllerInput to one
 * change method, then calls sendCmd unless the action is 2, so several changes can be staged and
 * sent together. sendCmd picks the route at send time, the peer connection or bth, and writes a
 * different header byte for each.
 */
package com.zenrimex.devices

import com.zenrimex.core.MoApplication
import java.io.IOException

class X360Controller {

    /**
     * Byte 0 is rewritten by sendCmd on each route. Stick values are stored low byte first.
     */
    private val cmd = byteArrayOf(
        0x30,//DATA_ID
        0, //Which contoller
        0, //reserved
        0, //BUTTON1
        0, //BUTTON2
        0, //TR
        0, //TG

        0, //leftX
        0,
        0, //leftY
        0,

        0,//rightX
        0,
        0,//rightY
        0
    )

    init {
        cmd[3] = 0 //BUTTON1
        cmd[4] = 0 //BUTTON2
        cmd[5] = 0 //TR
        cmd[6] = 0 //TG
        //leftX
        cmd[7] = 0
        cmd[8] = 0
        //leftY
        cmd[9] = 0
        cmd[10] = 0
        //rightX
        cmd[11] = 0
        cmd[12] = 0
        //rightY
        cmd[13] = 0
        cmd[14] = 0
    }

    fun setPlayerId(id: Byte) {
        cmd[1] = id
    }

    /**
     * Sets or clears one bit and returns true only if the stored byte changed, so a repeated press
     * or release can be told apart from a new one. Example: id 10 gives reduce_id 2 in cmd[4] with
     * mask 0x04; id 3 uses bit 3 of cmd[3].
     */
    fun buttonStateChange(id: Int, state: Boolean): Boolean {
        // buttons 0-7 live in BUTTON1, 8-15 in BUTTON2
        var btn_pos = BUTTON_POS + 1
        var reduce_id = id

        if (state) {
            if (id >= 8) {
                reduce_id -= 8
            } else {
                btn_pos -= 1
            }
            // For id 7 the mask 0x80 becomes a negative byte. The or/and on the widened ints still
            // affects only bit 7 once the result is cut back to a byte.
            val mask = 1.shl(reduce_id).toByte()
            val newButton = (cmd[btn_pos].toInt() or mask.toInt()).toByte()
            if (newButton != cmd[btn_pos]) {
                cmd[btn_pos] = newButton
                return true
            } else {
                return false
            }
        } else {
            if (id >= 8) {
                reduce_id -= 8
            } else {
                btn_pos -= 1
            }
            val mask = 1.shl(reduce_id).toByte()
            val newButton = (cmd[btn_pos].toInt() and mask.toInt().inv()).toByte()
            if (newButton != cmd[btn_pos]) {
                cmd[btn_pos] = newButton
                return true
            } else {
                return false
            }
        }
    }

    fun leftTriggerChange(data: Byte) {
        cmd[TRIGGER_LEFT_POS] = data
    }

    fun rightTriggerChange(data: Byte) {
        cmd[TRIGGER_RIGHT_POS] = data
    }

    fun leftJoystickXChange(data: Short) {
        // Example: -2 (0xFFFE) stores 0xFE, then 0xFF, because the shift keeps the sign.
        cmd[JOYSTICK_LEFT_X_POS] = (data.toInt() and 0xff).toByte()
        cmd[JOYSTICK_LEFT_X_POS + 1] = (data.toInt() shr 8).toByte()
    }

    fun leftJoystickYChange(data: Short) {
        cmd[JOYSTICK_LEFT_Y_POS] = (data.toInt() and 0xff).toByte()
        cmd[JOYSTICK_LEFT_Y_POS + 1] = (data.toInt() shr 8).toByte()
    }

    fun rightJoystickXChange(data: Short) {
        cmd[JOYSTICK_RIGHT_X_POS] = (data.toInt() and 0xff).toByte()
        cmd[JOYSTICK_RIGHT_X_POS + 1] = (data.toInt() shr 8).toByte()
    }

    fun rightJoystickYChange(data: Short) {
        cmd[JOYSTICK_RIGHT_Y_POS] = (data.toInt() and 0xff).toByte()
        cmd[JOYSTICK_RIGHT_Y_POS + 1] = (data.toInt() shr 8).toByte()
    }

    fun sendCmd() {
        // xbox player id
        if (forcePlayerID != 0) {
            // A nonzero forcePlayerID is 1-based and overrides setPlayerId. forcePlayerID 2 writes
            // controller index 1.
            cmd[1] = (forcePlayerID - 1).toByte()
        }
        if (MoApplication.isConnectedToServer) {
            cmd[0] = 0x03
            // The 0 prefix creates a new 16-byte array, so later edits of cmd cannot change a
            // packet already queued for async sending.
            MoApplication.peerConnectionClient?.let { peerConnClient ->
                peerConnClient.sendToMBusChannelAsync(byteArrayOf(0) + cmd)
            }
        } else {
            // If there is neither a server connection nor a bth, nothing is sent. An IOException
            // from bth is printed and dropped.
            MoApplication.bth?.let { bth ->
                cmd[0] = 0x30
                try {
                    bth.send(cmd)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    // action 0: down, 1: up, 2: no send
    fun sendInput(input: X360ControllerInput) {
        // Triggers keep only the low 8 bits (300 becomes 44) and sticks keep the low 16 bits.
        // keyTypes 7 to 12 act like 1 to 6, and unknown keyTypes change nothing.
        when (input.keyType) {
            0 -> {
                // Actions other than 0 and 1 leave the button unchanged, and the result of
                // buttonStateChange is ignored.
                if (input.action == 0) {
                    buttonStateChange(input.value, true)
                }
                if (input.action == 1) {
                    buttonStateChange(input.value, false)
                }
            }
            1, 7 -> {
                leftTriggerChange(input.value.toByte())
            }
            2, 8 -> {
                rightTriggerChange(input.value.toByte())
            }
            3, 9 -> {
                leftJoystickXChange(input.value.toShort())
            }
            4, 10 -> {
                leftJoystickYChange(input.value.toShort())
            }
            5, 11 -> {
                rightJoystickXChange(input.value.toShort())
            }
            6, 12 -> {
                rightJoystickYChange(input.value.toShort())
            }
        }
        // Action 2 only stages the change for the next send. Any other action sends the full
        // report, even when nothing changed.
        if (input.action != 2) {
            sendCmd()
        }
    }

    companion object {
        const val X360CTL_FULL: Byte = 0
        const val X360CTL_BUTTON: Byte = 1
        const val X360CTL_TRIGGER_L: Byte = 2
        const val X360CTL_TRIGGER_R: Byte = 3
        const val X360CTL_STICK_L: Byte = 4
        const val X360CTL_STICK_L_X: Byte = 5
        const val X360CTL_STICK_L_Y: Byte = 6
        const val X360CTL_STICK_R: Byte = 7
        const val X360CTL_STICK_R_X: Byte = 8
        const val X360CTL_STICK_R_Y: Byte = 9

        private val DATA_LENGTH = 5 + 10

        private val BUTTON_POS = 3
        private val TRIGGER_LEFT_POS = 5
        private val TRIGGER_RIGHT_POS = 6
        private val JOYSTICK_LEFT_X_POS = 7
        private val JOYSTICK_LEFT_Y_POS = 9
        private val JOYSTICK_RIGHT_X_POS = 11
        private val JOYSTICK_RIGHT_Y_POS = 13

        var forcePlayerID: Int = 0

        const val XBOX_PLAYER_ID = "xbox_player_id"
    }
}
