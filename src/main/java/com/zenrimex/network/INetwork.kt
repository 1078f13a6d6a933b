package com.zenrimex.network

import com.zenrimex.core.data.model.LocalHost
import java.io.IOException

/**
 * A link to the PC: UDP (NetworkUDP), TCP (NetworkTCP) or Bluetooth RFCOMM (NetworkBTH).
 */
interface INetwork {
    fun isConnected(): Boolean

    @Throws(IOException::class)
    fun send(data: ByteArray): Boolean?

    @Throws(IOException::class)
    fun send(data: ByteArray, offset: Int, length: Int): Boolean?

    /** Reads what arrives into data and returns the number of bytes read. */
    @Throws(IOException::class)
    fun recv(data: ByteArray): Int

    @Throws(IOException::class)
    fun recv(data: ByteArray, offset: Int, length: Int): Int

    /** Reads exactly size bytes into data. */
    @Throws(IOException::class)
    fun receiveTargetSize(data: ByteArray, size: Int)

    @Throws(IOException::class)
    fun receiveInteger(): Int

    @Throws(IOException::class)
    fun receiveString(): String

    fun cleanUp(): Boolean?

    /** Told of each PC that answers a LAN scan (NetworkUDP.findServer). */
    interface LocalHostDetectedListener {
        fun onLocalHostDetected(host: LocalHost)
    }
}
