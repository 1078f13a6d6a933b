/*
 * Builds a ten-byte trackpad packet for absolute pointer and horizontal wheel events and sends it
 * on the peer connection only, with no leading 0 byte and no bth route. Absolute X and Y can be
 * staged with the MoveX and MoveY setters and go out with the next sendData. absMouseEvent sets
 * buttons and position and sends at once. The buffer is reused, so bytes a call does not write
 * keep their last values; hWheel, for example, leaves the last position in bytes 3 to 6.
 */
package com.zenrimex.devices

import com.zenrimex.core.MoApplication
import com.zenrimex.utilities.HelperClass
import java.io.IOException

/**
 * Absolute positions and wheel go out as tpData packets to the peer connection only. Button
 * presses from sendInput go through zenrimexMouse instead.
 */
class ZenrimexTrackPad {
    var zenrimexMouse = ZenrimexMouse()
    private var absMouseButtonState: Byte = 0

    private var absPosX: Int = 0
    private var absPosY: Int = 0
    private val tpData = byteArrayOf(
        6, //deviceID
        0, //TP_TYPE: 0 for move window; 1 for abs mouse; 2 for hWheel; 3 for vWheel
        0, //Mouse state 0: none; 1: left down; 2: mid down; 3: right down
        0,//x1-1
        0,//x1-2
        0,//y1-1
        0,//y1-2
        0,
        0,//y2-2
        0//dirty
    )

    /**
     * Writes type 2 and the wheel amount into byte 2, replacing the button state there until the
     * next sendData. Nothing is sent when peerConnectionClient is null.
     */
    fun hWheel(data: Byte) {
        tpData[1] = TRACKPAD_HWHEEL
        tpData[2] = data
        MoApplication.peerConnectionClient?.sendToMBusChannel(tpData)
    }

    fun absMouseEventMoveX(ix: Int) {
        absPosX = ix
    }

    fun absMouseEventMoveY(iy: Int) {
        absPosY = iy
    }

    fun sendData() {
        tpData[1] = TRACKPAD_ABSMOUSE
        tpData[2] = absMouseButtonState
        // Each coordinate is sent as elements 2 and 3 of the four bytes written by
        // HelperClass.intToByteArray: X goes into bytes 3 and 4, Y into bytes 5 and 6.
        val byteArr = ByteArray(4)
        HelperClass.intToByteArray(absPosX, byteArr, 0)
        tpData[3] = byteArr[2]
        tpData[4] = byteArr[3]
        HelperClass.intToByteArray(absPosY, byteArr, 0)
        tpData[5] = byteArr[2]
        tpData[6] = byteArr[3]

        // An IOException from the send is printed and not rethrown.
        try {
            MoApplication.peerConnectionClient?.sendToMBusChannel(tpData)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun absMouseEvent(
        isLeftDown: Boolean, isMidDown: Boolean, isRightDown: Boolean,
        ix: Int, iy: Int
    ) {
        // Only one button code fits, and later checks win: right beats middle, which beats left.
        // Left plus right sends 3, and no buttons sends 0.
        absMouseButtonState = 0
        if (isLeftDown) {
            absMouseButtonState = 1.toByte()
        }
        if (isMidDown) {
            absMouseButtonState = 2.toByte()
        }
        if (isRightDown) {
            absMouseButtonState = 3.toByte()
        }

        absPosX = ix
        absPosY = iy
        sendData()
    }

    // action 0: down, 1: up
    fun sendInput(input: TrackPadInput) {
        // Other key types, such as absolute axes, are ignored here, and actions other than 0 and 1
        // send nothing. tpData and absMouseButtonState are never touched.
        if (input.keyType == TrackPadInput.KEY_TYPE_BUTTON) {
            when (input.value) {
                TrackPadInput.KEY_VALUE_LEFT -> {
                    if (input.action == 0) {
                        zenrimexMouse.lButtonChange(true)
                        zenrimexMouse.sendData()
                    }
                    if (input.action == 1) {
                        zenrimexMouse.lButtonChange(false)
                        zenrimexMouse.sendData()
                    }
                }
                TrackPadInput.KEY_VALUE_MID -> {
                    if (input.action == 0) {
                        zenrimexMouse.mButtonChange(true)
                        zenrimexMouse.sendData()
                    }

                    if (input.action == 1) {
                        zenrimexMouse.mButtonChange(false)
                        zenrimexMouse.sendData()
                    }
                }
                TrackPadInput.KEY_VALUE_RIGHT -> {
                    if (input.action == 0) {
                        zenrimexMouse.rButtonChange(true)
                        zenrimexMouse.sendData()
                    }

                    if (input.action == 1) {
                        zenrimexMouse.rButtonChange(false)
                        zenrimexMouse.sendData()
                    }
                }
            }
        }
    }

    companion object {
        private const val TRACKPAD_MOVEWINDOW: Byte = 0
        private const val TRACKPAD_ABSMOUSE: Byte = 1
        private const val TRACKPAD_HWHEEL: Byte = 2
        private const val TRACKPAD_VWHEEL: Byte = 3
    }
}
