/*
 * Builds a three-byte media-key report and sends it to the host. Byte 0 is a report type, and
 * bytes 1 and 2 are bit masks in which each set bit stands for one key. Each key method writes its
 * bit into the shared `cmd` array and calls sendData. Most methods then send an all-zero mask at
 * once, so the host sees a press followed by a release. The volume methods leave the release to a
 * second call made with `bdown` false.
 */
package com.zenrimex.devices

import com.zenrimex.core.MoApplication
import java.io.IOException
import kotlin.experimental.or

class ZenrimexConsumerDevice {
    /**
     * sendData rewrites byte 0 on every send. Bits 0x01 to 0x80 of byte 1 and bits 0x01 to 0x80 of
     * byte 2 each select one key.
     */
    private val cmd: ByteArray = ByteArray(3)


    init {

        cmd[0] = 0x0D
        cmd[1] = 0
        cmd[2] = 0

    }

    fun mute() {
        cmd[1] = 0x01
        cmd[2] = 0x00
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    /**
     * Sends only one report per call. True sets 0x02 and leaves it held on the host; false sends
     * the zero mask that releases it.
     */
    fun volumeUp(bdown: Boolean) {
        if (bdown) {
            cmd[1] = 0x02
            cmd[2] = 0x00
            sendData()
        } else {
            cmd[1] = 0x00
            cmd[2] = 0x00
            sendData()
        }
    }

    fun volumeDown(bdown: Boolean) {
        if (bdown) {
            cmd[1] = 0x04
            cmd[2] = 0x00
            sendData()
        } else {
            cmd[1] = 0x00
            cmd[2] = 0x00
            sendData()
        }
    }

    fun PlayPause() {
        cmd[1] = 0x08
        cmd[2] = 0x00
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    fun Stop() {
        cmd[1] = 0x10
        cmd[2] = 0x00
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    fun PreviousTrack() {
        cmd[1] = 0x20
        cmd[2] = 0x00
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    fun NextTrack() {
        cmd[1] = 0x40
        cmd[2] = 0x00
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    /**
     * 0x80 is ORed into the current byte 1 rather than replacing it. After volumeUp(true), for
     * example, the press report carries 0x82.
     */
    fun mail() {
        cmd[1] = cmd[1] or 0x80.toByte()
        cmd[2] = 0x00
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    fun Calculator() {
        cmd[1] = 0x00
        cmd[2] = 0x01
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    fun WWWSearch() {
        cmd[1] = 0x00
        cmd[2] = 0x02
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    fun WWWHome() {
        cmd[1] = 0x00
        cmd[2] = 0x04
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    fun WWWFavorites() {
        cmd[1] = 0x00
        cmd[2] = 0x08
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    fun WWWRefresh() {
        cmd[1] = 0x00
        cmd[2] = 0x10
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    fun WWWStop() {
        cmd[1] = 0x00
        cmd[2] = 0x20
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    fun WWWForward() {
        cmd[1] = 0x00
        cmd[2] = 0x40
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    fun WWWBack() {
        cmd[1] = 0x00
        cmd[2] = cmd[2] or 0x80.toByte()
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }

    /**
     * When connected to the server, byte 0 becomes 0x09 and a 0x00 byte is prepended before
     * sendToMBusChannel. Otherwise byte 0 is set back to 0x0D and the raw three bytes go to `bth`.
     * If the chosen target is null nothing is sent, and an IOException is only printed.
     */
    private fun sendData() {
        if (MoApplication.isConnectedToServer) {
            cmd[0] = 0x09
            MoApplication.peerConnectionClient?.let {
                val sendData = byteArrayOf(0x00) + cmd
                it.sendToMBusChannel(sendData)
            }
        } else {
            MoApplication.bth?.let {
                cmd[0] = 0x0D
                try {
                    it.send(cmd)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        }
    }

    /**
     * value0 replaces byte 1 while value1 is ORed into byte 2. The second send clears both, so
     * each input becomes one press and release.
     */
    fun sendInput(input: ConsumerDeviceInput) {
        cmd[1] = input.value0.toByte()
        cmd[2] = cmd[2] or input.value1.toByte()
        sendData()
        cmd[1] = 0x00
        cmd[2] = 0x00
        sendData()
    }
}
