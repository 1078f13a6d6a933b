/*
 * Sends two-byte commands to the host. Byte 0 is the fixed type 0x0F, and byte 1 is a command code
 * from 0x01 to 0x0D, set by each method or taken from a HelperDeviceInput. Each call sends once,
 * with no release report.
 */
package com.zenrimex.devices

import android.util.Log
import com.zenrimex.core.MoApplication
import java.io.IOException

class ZenrimexHelperDevice{

    private val m_data: ByteArray = ByteArray(2)
    init {
        m_data[0] = 0x0F
        m_data[1] = 0x00
    }
    fun launchMyComputer()
    {
        m_data[1] = 0x01
        sendData()
    }
    fun launchMediaPlayer()
    {

        m_data[1] = 0x02
        sendData()
    }
    fun launchExcel()
    {
        m_data[1] = 0x03
        sendData()
    }
    fun reboot()
    {
        m_data[1] = 0x04
        sendData()
    }
    fun powerOff()
    {
        m_data[1] = 0x05
        sendData()
    }
    fun systemSleep()
    {
        m_data[1] = 0x06
        sendData()
    }
    fun hibernate()
    {
        m_data[1] = 0x0B
        sendData()
    }

    fun shutdown()
    {
        m_data[1] = 0x0C
        sendData()
    }

    fun logOff()
    {
        m_data[1] = 0x0D
        sendData()
    }

    fun launchCalculator()
    {
        m_data[1] = 0x07
        sendData()
    }


    fun toggleAudioInputMute()
    {
        m_data[1] = 0x08
        sendData()
    }

    fun displayShutdown()
    {
        m_data[1] = 0x09
        sendData()
    }

    fun lockPC()
    {
        m_data[1] = 0x0A
        sendData()
    }

    fun sendInput(input: HelperDeviceInput) {
        m_data[1] = input.value.toByte()
        sendData()
    }

    /**
     * `udp` is used when it is set, otherwise `bth`. If both are null nothing is sent, and an
     * IOException is only printed. This path never goes through peerConnectionClient.
     */
    private fun sendData() {
        Log.e("ds", "Helper send data " + m_data[0])

        try {
            (MoApplication.udp ?: MoApplication.bth)?.run {
                send(m_data)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
