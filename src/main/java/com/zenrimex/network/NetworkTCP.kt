/*
 * Provides a blocking TCP transport over one socket. The constructor connects with a ten-second
 * timeout, takes both streams and starts a background sender. Sends write and flush directly on
 * the caller's thread. Receives read exact byte counts, and strings are sent and read as a 4-byte
 * byte-length prefix followed by UTF-16LE data. cleanUp must be called to close the streams and
 * socket and to stop and join the sender thread.
 */
package com.zenrimex.network

import com.zenrimex.utilities.HelperClass
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset

class NetworkTCP @Throws(IOException::class) constructor(inetAddress: InetAddress, port: Int) : INetwork {
    /**
     * This flag is volatile so the sender thread sees the write that cleanUp makes from another
     * thread.
     */
    @Volatile
    var needQuit = false
    private val socket: Socket
    private val inputStream: InputStream
    private val outputStream: OutputStream
    /**
     * This is the monitor that guards sendList and wakes the sender thread.
     */
    private val sendNotify = Object()
    private val sendList = ArrayList<ByteArray>()
    /**
     * Property initializers run before the init block, so the thread exists before init but is
     * only started there.
     */
    private val sendThread = SendThread(this)

    override fun isConnected(): Boolean {
        return !socket.isClosed() && socket.isConnected()
    }

    @Throws(IOException::class)
    override fun send(data: ByteArray): Boolean {
        outputStream.write(data)
        outputStream.flush()
        return true
    }

    @Throws(IOException::class)
    override fun send(data: ByteArray, offset: Int, length: Int): Boolean? {
        outputStream.write(data, offset, length)
        outputStream.flush()
        return null
    }

    @Throws(IOException::class)
    fun send(data: ByteArray, length: Int): Boolean? {
        outputStream.write(data, 0, length)
        outputStream.flush()
        return null
    }

    @Throws(IOException::class)
    fun sendInteger(value: Int): Boolean {
        val data = ByteArray(4)
        HelperClass.intToByteArray(value, data, 0)
        return send(data)
    }

    @Throws(IOException::class)
    fun sendString(str: String): Boolean {
        // The prefix counts bytes, not characters. For example, "hi" encodes to 4 bytes, so 4 is
        // sent first and then the 4 bytes.
        val data = HelperClass.getUTF16LEBytes(str)

        sendInteger(data.size)
        send(data)


        return true
    }

    @Throws(IOException::class)
    override fun recv(data: ByteArray): Int {
        // A single read may return fewer bytes than the buffer holds, or -1 at end of stream.
        return inputStream.read(data)
    }

    @Throws(IOException::class)
    override fun receiveTargetSize(data: ByteArray, size: Int) {
        // This loops until exactly size bytes have arrived at the start of data, so data must hold
        // at least size bytes. If the stream ends early, it throws instead of returning a partial
        // buffer.
        var offset = 0
        while (offset < size) {
            val len = recv(data, offset, size - offset)
            if (len < 0) {
                throw IOException("connection closed")
            }
            offset += len
        }
    }

    @Throws(IOException::class)
    fun receiveByte(): Byte {
        val data = ByteArray(1)
        receiveTargetSize(data, 1)
        return data[0]
    }

    @Throws(IOException::class)
    fun receiveFloat(): Float {
        val data = ByteArray(4)
        receiveTargetSize(data, 4)


        return HelperClass.byte2float(data, 0)
    }

    @Throws(IOException::class)
    override fun receiveInteger(): Int {
        val data = ByteArray(4)
        receiveTargetSize(data, 4)


        return HelperClass.byteArrayToInt(data, 0)
    }

    @Throws(IOException::class)
    fun receiveLongInteger(): Long {
        val data = ByteArray(8)
        receiveTargetSize(data, 8)


        return HelperClass.byteArrayToLong(data, 0, 8)
    }

    @Throws(IOException::class)
    override fun receiveString(): String {
        val dataLen = receiveInteger()
        // A negative prefix cannot be a length, so it ends the read.
        if (dataLen < 0) {
            throw IOException("invalid string length: $dataLen")
        }
        // Memory is allocated in chunks of at most 8192 bytes instead of all at once from an
        // untrusted length. For example, 20000 is read as 8192, 8192 and 3616. A length of 0 skips
        // the loop and yields an empty string.
        val chunk = ByteArray(minOf(dataLen, 8192))
        val data = ByteArrayOutputStream(chunk.size)
        var remaining = dataLen
        while (remaining > 0) {
            val n = minOf(remaining, chunk.size)
            receiveTargetSize(chunk, n)
            data.write(chunk, 0, n)
            remaining -= n
        }


        return String(data.toByteArray(), Charset.forName("UTF-16LE"))
    }

    class SendThread(network: NetworkTCP) : Thread() {
        /**
         * If the network has already been collected when run starts, the thread exits at once.
         */
        private var networkWeakReference: WeakReference<NetworkTCP>

        init {
            networkWeakReference = WeakReference(network)
        }

        override fun run() {
            val network = networkWeakReference.get() ?: return
            main_loop@ while (!network.needQuit) {
                // needQuit is checked under the same lock that cleanUp notifies on. Because
                // cleanUp sets the flag before notifying, the wake-up cannot be lost between this
                // check and the wait.
                synchronized(network.sendNotify) {
                    try {
                        if (network.needQuit) {
                            break@main_loop
                        }
                        // Waiting releases the lock. After a notify, the thread sends every queued
                        // buffer in order and then empties the queue. Any exception, such as a
                        // write on a closed stream, ends the thread.
                        network.sendNotify.wait()

                        for (i in 0..<network.sendList.size) {
                            val data = network.sendList[i]
                            network.send(data)
                        }
                        network.sendList.clear()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        break@main_loop
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun recv(data: ByteArray, offset: Int, length: Int): Int {
        return inputStream.read(data, offset, length)
    }

    override fun cleanUp(): Boolean? {
        try {
            // The flag is set first so the sender exits after the notify below instead of waiting
            // again.
            needQuit = true
            outputStream.close()
            inputStream.close()
            socket.close()
            synchronized(sendNotify) {
                sendNotify.notify()
            }

            // This blocks until the sender thread has finished.
            sendThread.join()
        } catch (e: IOException) {
            e.printStackTrace()
        }


        return null
    }

    init {
        socket = Socket()
        // A failed or timed-out connect throws out of the constructor, so no object is created.
        socket.connect(InetSocketAddress(inetAddress, port), 10000)
        socket.setReuseAddress(true)

        inputStream = socket.getInputStream()
        outputStream = socket.getOutputStream()
        // The thread is started last, after both streams are assigned.
        sendThread.start()
    }
}
