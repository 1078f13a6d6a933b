/*
 * Keeps a nine-byte keyboard report and sends it to the host either per key event or as a batch.
 * event applies one press or release and sends at once. keyboardChange instead gathers keys
 * between sends. sendData turns the gathered keys into a report, sends it only when it differs
 * from the last one sent, and then clears state for the next batch. The companion sends pasted
 * text in chunks over the peer connection.
 */
package com.zenrimex.devices

import android.util.Log
import com.zenrimex.core.MoApplication
import com.zenrimex.utilities.ByteArrayEx
import java.io.IOException
import kotlin.experimental.and
import kotlin.experimental.or

class ZenrimexKeyboard {

    // 0 : 0x01
    // 1 : special keys
    // 2 : 0x00
    // 3,4,5,6,7,8 : normal keys
    private val keyboardData: ByteArray

    /**
     * Copy of the last report sendData sent, used to skip sending an unchanged report.
     */
    private val preKeyboardData: ByteArray


    /**
     * Codes gathered by keyboardChange since the last sendData. 0 marks a free slot, and at most
     * six codes are kept.
     */
    private val normalDownKeys = intArrayOf(0, 0, 0, 0, 0, 0)


    constructor() {
        keyboardData     = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0)
        preKeyboardData  = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0)
        keyboardData[0]  = 0x01
    }

    /**
     * Codes 224 to 231 map to bits 0 to 7 of byte 1, so 224 is 0x01 and 231 is 0x80. Any other
     * code uses one of the six key slots. A press goes into the first free slot unless the code is
     * already there, and it is dropped when all six slots are full. A release zeroes the slot that
     * holds the code. The report is sent after every call, even if nothing changed.
     */
    fun event(code: Int, isDown: Boolean) {
        var i = 3
        if (isDown) {
            when (code) {
                224 -> keyboardData[1] = (keyboardData[1] or 0x01)
                225 -> keyboardData[1] = (keyboardData[1] or 0x02)
                226 -> keyboardData[1] = (keyboardData[1] or 0x04)
                227 -> keyboardData[1] = (keyboardData[1] or 0x08)
                228 -> keyboardData[1] = (keyboardData[1] or 0x10)
                229 -> keyboardData[1] = (keyboardData[1] or 0x20)
                230 -> keyboardData[1] = (keyboardData[1]  or 0x40.toByte())
                231 -> keyboardData[1] = (keyboardData[1] or 0x80.toByte())
                else -> if (!keyboardData.copyOfRange(3, 9).contains(code.toByte())) while (i < 9) {
                    if (keyboardData[i] == 0.toByte() || keyboardData[i] == code.toByte()) {
                        keyboardData[i] = code.toByte()
                        break
                    }
                    i++
                }
            }
        } else {
           when (code) {
               224 -> keyboardData[1] = (keyboardData[1] and 0x01.inv().toByte())
               225 -> keyboardData[1] = (keyboardData[1] and 0x02.inv().toByte())
               226 -> keyboardData[1] = (keyboardData[1] and 0x04.inv().toByte())
               227 -> keyboardData[1] = (keyboardData[1] and 0x08.inv().toByte())
               228 -> keyboardData[1] = (keyboardData[1] and 0x10.inv().toByte())
               229 -> keyboardData[1] = (keyboardData[1] and 0x20.inv().toByte())
               230 -> keyboardData[1] = (keyboardData[1] and 0x40.inv().toByte())
               // 0x7F clears only bit 7, like the inverted masks above.
               231 -> keyboardData[1] = (keyboardData[1] and 0x7F)
               else -> while (i < 9) {
                   if (keyboardData[i] == code.toByte()) {
                       keyboardData[i] = 0
                       break
                   }
                   i++
               }
           }
        }
        sendToHost()
    }

    fun keyboardChange(code: Int) {
        if (!specialKeyChange(code)) {
            normalKeyChange(code)
        }
        Log.e("ds", "${normalDownKeys[0]}, ${normalDownKeys[1]},${normalDownKeys[2]},${normalDownKeys[3]},${normalDownKeys[4]},${normalDownKeys[5]},")
    }


    private fun specialKeyChange(code: Int): Boolean {
        when (code) {
            224 -> {
                keyboardData[1] = (keyboardData[1] or 0x01)
                return true
            }
            225 -> {
                keyboardData[1] = (keyboardData[1] or 0x02)
                return true
            }
            226 -> {
                keyboardData[1] = (keyboardData[1] or 0x04)
                return true
            }
            227 -> {
                keyboardData[1] = (keyboardData[1] or 0x08)
                return true
            }
            228 -> {
                keyboardData[1] = (keyboardData[1] or 0x10)
                return true
            }
            229 -> {
                keyboardData[1] = (keyboardData[1] or 0x20)
                return true
            }
            230 -> {
                keyboardData[1] = (keyboardData[1] or 0x40)
                return true
            }
            231 -> {
                keyboardData[1] = (keyboardData[1] or 0x80.toByte())
                return true
            }
            else -> return false
        }
    }


    /**
     * Codes beyond the sixth are ignored, and a code added twice takes two slots.
     */
    private fun normalKeyChange(code: Int) {
        for (i in 0..5) {

            if (normalDownKeys[i] == 0) {
                normalDownKeys[i] = code
                return
            }
        }
    }

    /**
     * Byte 0 takes part in the change check. Afterwards bytes 1 to 8 and normalDownKeys are
     * cleared, so every batch starts with no keys held. For example, keyboardChange(225),
     * keyboardChange(4), then sendData sends modifier 0x02 with 4 at byte 3; the same batch
     * repeated right after is not sent.
     */
    fun sendData() {
        var i = 1
        formatKeycode()
        var flag = true
        for (ui in 0..8) {
            flag = flag && keyboardData[ui] == preKeyboardData[ui]
        }
        if (!flag) {
            sendToHost()
            System.arraycopy(keyboardData, 0, preKeyboardData, 0, 9)
        }
        while (i < 9) {
            keyboardData[i] = 0x00
            i++
        }
        for (ui in 0..5)
            normalDownKeys[ui] = 0
    }

    /**
     * Slots are zeroed and then refilled in order, so the low 8 bits of normalDownKeys[k] land at
     * byte 3 + k.
     */
    private fun formatKeycode() {
        var i = 3
        while (i < 9) {
            keyboardData[i] = 0x00
            i++
        }

        for (ui in 0..5) {
            if (normalDownKeys[ui] != 0) {
                val temp = normalDownKeys[ui]
                keyboardData[3 + ui] = (keyboardData[3 + ui] or temp.toByte())
            }
        }
    }




    /**
     * Only deviceType 1 is handled. Action 0 presses and 1 releases. Action 2 sleeps for value
     * milliseconds on the calling thread.
     */
    fun sendInput(input: KeyboardInput) {
        if (input.deviceType == 1) {
            when (input.action) {
                0 -> event(input.value, true)
                1 -> event(input.value, false)
                2 -> try {
                    Thread.sleep(input.value.toLong())
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * The server path sends a clone of the report behind a 0x00 byte, with byte 0 as it stands.
     * The `bth` path first sets byte 0 to 0x03, and that value stays in the report for later sends
     * on either path.
     */
    private fun sendToHost() {
        if (MoApplication.isConnectedToServer) {
            val keyboardDataClone = keyboardData.clone()
            MoApplication.peerConnectionClient?.let {
                val sendData = byteArrayOf(0x00) + keyboardDataClone
                it.sendToMBusChannel(sendData)
            }
            Log.e("ds", "kb event " + keyboardDataClone[1])
        } else {
            MoApplication.bth?.let {
                keyboardData[0] = 0x03
                try {
                    it.send(keyboardData)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
    }

    companion object {

        /**
         * past txt to text box
         */
        @Throws(IOException::class)
        fun pastTxt(txt: ByteArray) {
            // Each chunk holds 0x06 at byte 0, the total text length at bytes 1 to 4, and up to
            // 1019 text bytes from byte 5. For example, 2500 bytes gives two 1024-byte chunks of
            // 1019 text bytes each, then a final 469-byte array (462 + 7) that ends in two zero
            // bytes. Empty text sends nothing.
            var iTxtLen = txt.size
            var iCopyLen = 0
            var index = 0
            while (iTxtLen > 0) {
                if (iTxtLen > 1024 - 5) {
                    val data = ByteArray(1024)
                    ByteArrayEx.intToByteArray(txt.size.toUInt(), data, 1)
                    iCopyLen = 1024 - 5
                    System.arraycopy(txt, index, data, 5, iCopyLen)
                    iTxtLen -= iCopyLen
                    index += iCopyLen
                    val connectedHost = MoApplication.connectedHost
                    // Chunks are still built and consumed when no host is authenticated; they are
                    // just not sent.
                    if (connectedHost?.isAuthenticated == true) {
                        data[0] = 0x06
                        MoApplication.peerConnectionClient?.let {
                            val sendData = byteArrayOf(0x00) + data
                            it.sendToMBusChannel(sendData)
                        }
                    }
                } else {
                    val data = ByteArray(iTxtLen + 7)
                    ByteArrayEx.intToByteArray(txt.size.toUInt(), data, 1)
                    iCopyLen = iTxtLen
                    System.arraycopy(txt, index, data, 5, iCopyLen)
                    iTxtLen -= iCopyLen
                    index += iCopyLen

                    data[iCopyLen + 5] = 0
                    data[iCopyLen + 5 + 1] = 0
                    val connectedHost = MoApplication.connectedHost
                    if (connectedHost?.isAuthenticated == true) {
                        data[0] = 0x06
                        MoApplication.peerConnectionClient?.let {
                            val sendData = byteArrayOf(0x00) + data
                            it.sendToMBusChannel(sendData)
                        }
                    }
                }
            }
        }
    }
}
