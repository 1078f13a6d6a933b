package com.zenrimex.network

import android.annotation.SuppressLint
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import com.zenrimex.core.data.model.ConnectToPCProfile
import com.zenrimex.utilities.HelperClass
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Bluetooth link to the PC: an RFCOMM client socket on the serial port profile. The devices/
 * classes send their Bluetooth reports through it (02 mouse, 03 keyboard, 30 X360 ...).
 */
class NetworkBTH : INetwork {
    private var socket: BluetoothSocket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null

    /**
     * Connects to profile.bthDevice; false when there is no device or the connection fails.
     * Blocks, so it runs off the main thread.
     */
    @SuppressLint("MissingPermission")
    fun connectToServer(context: Context, profile: ConnectToPCProfile): Boolean {
        val device = profile.bthDevice ?: return false
        return try {
            val bluetoothSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
            bluetoothSocket.connect()
            socket = bluetoothSocket
            inputStream = bluetoothSocket.inputStream
            outputStream = bluetoothSocket.outputStream
            true
        } catch (e: IOException) {
            Log.e("ds", "bluetooth connect failed: ${e.localizedMessage}")
            cleanUp()
            false
        } catch (e: SecurityException) {
            Log.e("ds", "bluetooth connect not permitted: ${e.localizedMessage}")
            cleanUp()
            false
        }
    }

    override fun isConnected(): Boolean = socket?.isConnected == true

    @Throws(IOException::class)
    override fun send(data: ByteArray): Boolean? = send(data, 0, data.size)

    @Throws(IOException::class)
    override fun send(data: ByteArray, offset: Int, length: Int): Boolean? {
        val out = outputStream ?: throw IOException("bluetooth is not connected")
        out.write(data, offset, length)
        out.flush()
        return true
    }

    @Throws(IOException::class)
    override fun recv(data: ByteArray): Int = recv(data, 0, data.size)

    @Throws(IOException::class)
    override fun recv(data: ByteArray, offset: Int, length: Int): Int {
        val input = inputStream ?: throw IOException("bluetooth is not connected")
        return input.read(data, offset, length)
    }

    @Throws(IOException::class)
    override fun receiveTargetSize(data: ByteArray, size: Int) {
        var offset = 0
        while (offset < size) {
            val len = recv(data, offset, size - offset)
            if (len < 0) throw IOException("bluetooth stream closed")
            offset += len
        }
    }

    @Throws(IOException::class)
    override fun receiveInteger(): Int {
        val data = ByteArray(4)
        receiveTargetSize(data, 4)
        return HelperClass.byteArrayToInt(data, 0)
    }

    @Throws(IOException::class)
    override fun receiveString(): String {
        val data = ByteArray(receiveInteger())
        receiveTargetSize(data, data.size)
        return String(data, Charsets.UTF_16LE)
    }

    override fun cleanUp(): Boolean? {
        try {
            socket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        socket = null
        inputStream = null
        outputStream = null
        return true
    }

    companion object {
        /** The serial port profile, which the PC's Bluetooth host listens on. */
        val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
