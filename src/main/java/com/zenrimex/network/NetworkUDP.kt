/*
 * Finds servers on the local networks over UDP, runs a handshake with one of them that is answered
 * by a single byte, and then exchanges datagrams with it. The companion lists candidate local IPv4
 * addresses. findServer probes each of their subnets by broadcast and by a unicast sweep, and it
 * reports parsed replies through the listener until stopScan is called. connectToHost or
 * connectToHostV2 then stores the accepting host in connectedHost, which every send targets. Two
 * sockets are kept: a client socket on a system-chosen port carries everything sent and the
 * replies to it, and a socket bound to port is read only by recv. Calls that wait on the client
 * socket also rewrite its timeout, and cleanUp closes both sockets.
 */
package com.zenrimex.network

import android.os.Build
import android.util.Log

import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.utilities.ByteArrayEx
import com.zenrimex.utilities.HelperClass

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor binds the receiving socket to port and throws SocketException when that bind
 * fails. The same port is also the destination port of every packet this class sends.
 */
class NetworkUDP @Throws(SocketException::class) internal constructor(private val port: Int) : INetwork {


    /**
     * Bound to a system-chosen local port. It sends discovery, handshake and data packets, and it
     * receives every reply that the scan, the handshakes, the sure sends and receiveAsClient wait
     * for. A reply read by one blocking call is therefore not seen by another call waiting at the
     * same time.
     */
    var mUDPClientSocket: DatagramSocket = DatagramSocket()
    /**
     * Created unbound so that reuseAddress can be set before the bind in init. It is read only by
     * recv, and its timeout is changed only by setRecvTimeout.
     */
    private var udpRecvSocket: DatagramSocket = DatagramSocket(null)
    /**
     * Volatile because stopScan is called from a thread other than the one blocked in findServer,
     * and that thread must see the change at its next loop check.
     */
    @Volatile
    private var needStopScan = false
    /**
     * Reset to false at the start of both handshakes and checked after each try.
     */
    private var needStopConnect = false
    /**
     * Non-null means a handshake received its acceptance byte. The send methods address this host,
     * and they send nothing or return false while it is null.
     */
    var connectedHost: LocalHost? = null

    init {
        // set udp transfer timeout to 1s
        mUDPClientSocket.soTimeout = 1000
        // Must come before bind, because a change to address reuse after binding is not guaranteed
        // to take effect.
        udpRecvSocket.reuseAddress = true
        udpRecvSocket.bind(InetSocketAddress(port))
        // With this timeout, recv throws SocketTimeoutException after one second without data
        // instead of blocking forever.
        udpRecvSocket.soTimeout = 1000
    }

    override fun isConnected(): Boolean {
        return connectedHost != null
    }

    fun getHostInfo(): String {
        return connectedHost?.toString() ?: "unknown"
    }

    fun getServerIP(): String {
        return connectedHost?.address ?: "unknown"
    }

    /**
     * Returns the local IPv4 address whose first three bytes agree most with the connected host's
     * address. It returns null when not connected, when no candidate interface has an IPv4
     * address, or when the host has no iNetAddress.
     */
    fun getValidLocalIpAddress(): String? {
        //get the local Ip address that best matches the connected host's address

        if (isConnected()) {
            val inetAddresses = mutableListOf<InetAddress>()
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()

                while (interfaces.hasMoreElements()) {
                    val networkInterface = interfaces.nextElement()

                    val addrs = networkInterface.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val inetAddress = addrs.nextElement()

                        // Only interfaces whose display name contains one of these four substrings
                        // are candidates. IPv6 addresses on them are logged but dropped by the
                        // size check below.
                        if ((!inetAddress.isLoopbackAddress)
                            && (networkInterface.displayName.contains("wlan0") || networkInterface.displayName.contains(
                                "eth0"
                            ) || networkInterface.displayName.contains("rndis0") || networkInterface.displayName.contains("ap0"))
                        ) {
                            Log.e("ds", "getLocalIpAddress: ${networkInterface.displayName}, ${inetAddress.hostAddress},  ${inetAddress.address.size}")
                            if (inetAddress.address.size == 4) //only return IPv4 address
                                inetAddresses.add(inetAddress)
                        }
                    }
                }
            } catch (ex: SocketException) {
                ex.printStackTrace()
            }

            if (inetAddresses.size > 0) {
                // Starts from the first candidate with a score of 0, so another candidate replaces
                // it only by matching strictly more bytes. Ties keep the earlier address, and if
                // no byte matches anywhere the first candidate is returned.
                var bestAddress = inetAddresses[0]
                var similarDigitNumberInIp = 0

                try {
                    val serverAddressBytes = connectedHost?.iNetAddress?.address ?: return null
                    for (addr in inetAddresses) {
                        val localAddressBytes = addr.address
                        var digitNumber = 0
                        //compare first 3 digits for simplicity
                        for (i in 0 until 3) {
                            if (localAddressBytes[i] == serverAddressBytes[i])
                                digitNumber++
                        }
                        if (digitNumber > similarDigitNumberInIp) {
                            bestAddress = addr
                            similarDigitNumberInIp = digitNumber
                        }
                    }
                } catch (e: UnknownHostException) {
                    e.printStackTrace()
                    return null
                }


                Log.e("ds", "getValidLocalIpAddress: $bestAddress")
                return bestAddress.hostAddress
            }
        }


        return null
    }

    /**
     * setRecvTimeout
     * call will raise a exception inherited from InterruptedIOException as a timeout on call, which implies that no data is sent from UDP socket
     * @param timeout The expected timeout, if using udpRecvSocket
     */
    fun setRecvTimeout(timeout: Int) {
        try {
            // Affects only udpRecvSocket and therefore only recv. Under the standard socket API, a
            // value of 0 means waiting without limit.
            udpRecvSocket.soTimeout = timeout
        } catch (e: SocketException) {
            e.printStackTrace()
        }

    }

    /**
     * Finds the interface that owns inetAddress and returns its first address entry that carries a
     * broadcast address. An address owned by no interface makes getByInetAddress return null;
     * dereferencing it then throws, and the catch turns that into null.
     */
    private fun getBroadcastAddress(inetAddress: InetAddress): InterfaceAddress? {

        return try {
            // Get the network interface for this IP address
            val networkInterface = NetworkInterface.getByInetAddress(inetAddress)

            // Loop through the network interface's list of InterfaceAddresses and return the first one
            // that has a broadcast address
            networkInterface.interfaceAddresses.firstOrNull {
                it.broadcast != null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    }

    /**
     * findServers
     * block until stopScan is called
     * @param localAddressList - The address list used to search for all potential servers
     * @param detectedListener - The listener to know if any server is correctly found
     * @return Int - The result code for this operation. 0 if the scan is stopped, 3 if an IO exception happens
     */
    fun findServer(
        androidIDinBytes: ByteArray,
        localAddressList: List<InetAddress>,
        detectedListener: INetwork.LocalHostDetectedListener?
    ): Int {

        // The probe is two fixed bytes followed by the first eight bytes of androidIDinBytes, so
        // that array needs at least eight bytes or this line throws.
        val searchingData =
            byteArrayOf(
                0x10,
                0x4,
                androidIDinBytes[0],
                androidIDinBytes[1],
                androidIDinBytes[2],
                androidIDinBytes[3],
                androidIDinBytes[4],
                androidIDinBytes[5],
                androidIDinBytes[6],
                androidIDinBytes[7]
            )


        // Stays 0 unless an IOException other than a timeout ends the scan, which sets it to 3.
        var result = 0

        // Cleared on entry, so a stopScan call made before this call has no effect. The stop has
        // to come while the scan runs.
        needStopScan = false

        // Each round sends the probe to the subnet of every address in localAddressList, then
        // listens until one receive times out, then starts a new round. A server that keeps
        // answering is therefore reported again in every round, and the listener must cope with
        // duplicates.
        search_loop@ while (!needStopScan) {
            for (localAddress in localAddressList) {
                //the broadcast address of client is necessary
                val broadcast = this.getBroadcastAddress(localAddress)
                // An address with no broadcast entry is skipped entirely, including the unicast
                // sweep below.
                if (broadcast != null) {
                    try {
                        val packet = DatagramPacket(
                            searchingData,
                            searchingData.size,
                            broadcast.broadcast,
                            port
                        )
                        // Send failures here and in the sweep are printed and ignored, so one
                        // unreachable target does not end the scan.
                        mUDPClientSocket.send(packet)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Calculate the number of bits in the host part.
                    val hostPart = 32 - broadcast.networkPrefixLength

                    // Calculate the broadcast address by filling all of the bits in
                    // the host part with ones.
                    var hostMask: UInt  = 0u
                    // Example: a 24-bit prefix gives hostPart 8, so hostMask becomes 0xFF and the
                    // loop below runs 256 times. Each run combines one host value from 0 to 255
                    // with the network part.
                    for (j in 0 until hostPart) {
                        hostMask = hostMask or (1u shl j)
                    }

                    // The network part of our address
                    val network =
                        ByteArrayEx.byteArrayToUInt(localAddress.address, 0) and hostMask.inv()

                    // The range includes both ends, so the all-zero and all-one host values are
                    // probed too. The number of sends grows with the subnet: a 16-bit prefix means
                    // 65,536 sends per round.
                    for (b in 0u..hostMask) {
                        try {
                            val broadCastAddr = network or b
                            val portArray = ByteArray(4)
                            // ByteArrayEx writes the combined value into the four-byte array that
                            // getByAddress needs.
                            with(ByteArrayEx) { broadCastAddr.toByteArray(portArray) }
                            val addr = InetAddress.getByAddress(portArray)
                            mUDPClientSocket.send(
                                DatagramPacket(
                                    searchingData,
                                    searchingData.size,
                                    addr,
                                    port
                                )
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }


            recv_loop@ while (!needStopScan) {
                try {
                    // A reply longer than 259 bytes is truncated by receive. LocalHost.fromStream
                    // is given the whole buffer, not just the received length.
                    val receivedData = ByteArray(259)
                    val packet = DatagramPacket(receivedData, receivedData.size)
                    mUDPClientSocket.receive(packet)

                    val fromAddress = packet.address.hostAddress
                        ?: //localAddress not readable
                        continue@recv_loop

                    // continue if this address come from multicasting
                    for (localAddress in localAddressList) {
                        val localHostAddress = localAddress.hostAddress
                        if (localHostAddress != null && fromAddress.compareTo(localHostAddress) == 0)
                            continue@recv_loop
                    }

                    // Packets that fromStream cannot turn into a LocalHost are ignored, and
                    // listening goes on.
                    val localHost =
                        LocalHost.fromStream(receivedData, fromAddress) ?: continue@recv_loop


                    // invoke it if one of the server has been found
                    detectedListener?.onLocalHostDetected(localHost)

                } catch (e: SocketTimeoutException) {
                    // A timeout means no reply arrived within the client socket's current timeout.
                    // It ends only this listening phase, so the next round of probes goes out.
                    e.printStackTrace()
                    // continue if try for receiving udp data comes to a timeout
                    break@recv_loop
                } catch (e: IOException) {
                    // Any other IO error ends the scan with 3. This includes the exception raised
                    // when cleanUp closes the socket during a scan.
                    e.printStackTrace()
                    result = 3 // IO_exception result
                    break@search_loop
                }

            }

        }

        return result
    }

    /**
     * Launches a background coroutine that sends the whole data array to the connected host, and
     * returns true at once without waiting. Send errors are swallowed by runCatching.
     */
    fun send(data: ByteArray, ilen: Int): Boolean? {
        CoroutineScope(Dispatchers.IO).launch {
            val cdata = data.copyOf()
            runCatching {
                connectedHost?.let {
                    val packet = DatagramPacket(
                        cdata,
                        cdata.size,
                        it.iNetAddress,
                        port
                    )
                    mUDPClientSocket.send(packet)
                }
            }
        }
        return true
    }

    /**
     * Data larger than sendBufferSize is cut into slices of at most 1464 bytes, each sent as its
     * own datagram from its own coroutine. For example, 3000 bytes become slices of 1464, 1464 and
     * 72. The call returns true before any datagram leaves, and failures are dropped by
     * runCatching.
     */
    override fun send(data: ByteArray): Boolean? {
        if (data.size > sendBufferSize) {
            var remainingSize = data.size
            var startPos = 0
            while (remainingSize > 0) {
                // starting send packets if needed
                var fixedSize = sendBufferSize
                if (remainingSize < sendBufferSize)
                    fixedSize = remainingSize

                // Each slice is a fresh array, so the coroutine does not read data after this
                // method returns.
                val sliceData = ByteArray(fixedSize)
                System.arraycopy(data, startPos, sliceData, 0, fixedSize)

                remainingSize -= fixedSize
                startPos += fixedSize

                CoroutineScope(Dispatchers.IO).launch {
                    // connectedHost is read when the coroutine runs, not when send was called, so
                    // the slice is silently skipped if the host is null by then.
                    connectedHost?.let {
                        val packet = DatagramPacket(
                            sliceData,
                            sliceData.size,
                            it.iNetAddress,
                            port
                        )
                        runCatching {
                            mUDPClientSocket.send(packet)
                        }
                    }
                }
            }
        } else {
            // Cloned before launching, so the caller may reuse data as soon as send returns.
            val cdata = data.clone()
            CoroutineScope(Dispatchers.IO).launch {
                connectedHost?.let {
                    val packet = DatagramPacket(
                        cdata,
                        cdata.size,
                        InetAddress.getByName(it.address),
                        port
                    )
                    runCatching {
                        mUDPClientSocket.send(packet)
                    }
                }
            }
        }
        return true
    }

    /**
     * sendSurelyAndTestBusy
     * send data to another host
     * @param data - The data to send
     * @return True if sends successfully
     */
    private fun sendSurelyAndTestBusy(data: ByteArray, address: InetAddress?, port: Int): Boolean {
        // The payload is sent as given, with no prefix byte, and the same packet is resent on
        // every retry.
        val sendPacket = DatagramPacket(data, data.size, address, port)
        // This sets the timeout on mUDPClientSocket, from which the reply below is read.
        try {
            mUDPClientSocket.soTimeout = 1000   //encounter timeout, decide if it is busy
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        // only timeouts count as a failed try
        var i = 0
        // Up to five timeouts are allowed. A reply of 0x7e returns false and 0x7f returns true.
        // Any other reply byte resends at once without counting toward the five, and an IO error
        // other than a timeout stops and returns false.
        while (i < 5) {
            try {
                mUDPClientSocket.send(sendPacket)
                val backData = ByteArray(1)
                val recvPacket = DatagramPacket(backData, backData.size)
                mUDPClientSocket.receive(recvPacket)

                if (backData[0] == 0x7e.toByte()) {
                    return false
                } else if (backData[0] == 0x7f.toByte()) {
                    return true
                }
            } catch (e: IOException) {
                e.printStackTrace()
                if (e !is SocketTimeoutException) {
                    break
                }
                i++
            }

        }
        return false
    }

    /**
     * Prepends the byte 0x7f to data and resends until the host answers with the single byte 0x7f;
     * for example, a 10-byte payload goes out as 11 bytes. Five one-second timeouts are allowed,
     * other reply bytes trigger a resend without being counted, and a non-timeout IO error returns
     * false at once.
     */
    private fun sendSurely(data: ByteArray, address: InetAddress?, port: Int): Boolean {
        val ndata = ByteArray(data.size + 1)
        ndata[0] = 0x7f
        System.arraycopy(data, 0, ndata, 1, data.size)
        val sendPacket = DatagramPacket(ndata, ndata.size, address, port)

        try {
            mUDPClientSocket.soTimeout = 1000   //encounter timeout, decide if it is busy
        } catch (e: SocketException) {
            e.printStackTrace()
        }

        // only timeouts count as a failed try
        var i = 0
        while (i < 5) {
            try {
                mUDPClientSocket.send(sendPacket)
                val backData = ByteArray(1)
                val recvPacket = DatagramPacket(backData, backData.size)
                mUDPClientSocket.receive(recvPacket)

                if (backData[0] == 0x7f.toByte()) {
                    return true
                }
            } catch (e: IOException) {
                e.printStackTrace()
                if (e !is SocketTimeoutException) {
                    break
                }
                i++
            }

        }
        return false
    }

    /**
     * Targets the connected host and returns false when there is none, or when the call throws
     * UnknownHostException.
     */
    fun sendSurelyAndTestBusy(data: ByteArray): Boolean {
        val host = connectedHost

        if (host != null) {
            try {
                return sendSurelyAndTestBusy(data, host.iNetAddress, port)
            } catch (e: UnknownHostException) {
                e.printStackTrace()
                return false
            }

        } else {
            return false
        }

    }

    /**
     * Same guard as the method above, for the prefixed send without the busy reply.
     */
    fun sendSurely(data: ByteArray): Boolean {
        val host = connectedHost

        if (host != null) {
            try {
                return sendSurely(data, host.iNetAddress, port)
            } catch (e: UnknownHostException) {
                e.printStackTrace()
                return false
            }

        } else {
            return false
        }

    }

    /**
     * Blocks on the bound port until a datagram arrives or the recv timeout passes, which throws
     * SocketTimeoutException. The returned length never exceeds data.size, because longer
     * datagrams are truncated.
     */
    @Throws(IOException::class)
    override fun recv(data: ByteArray): Int {
        val packet = DatagramPacket(data, data.size)
        udpRecvSocket.receive(packet)
        return packet.length
    }

    /**
     * Reads from the client socket instead, under whatever timeout the last scan, handshake or
     * sure send left on it.
     */
    @Throws(IOException::class)
    fun receiveAsClient(data: ByteArray): Int {
        val packet = DatagramPacket(data, data.size)
        mUDPClientSocket.receive(packet)
        return packet.length
    }

    /**
     * Closes both sockets. Afterwards every send and receive on them fails, and a findServer or
     * recv call blocked on them is woken with an exception.
     */
    override fun cleanUp(): Boolean? {
        Log.e("ds", "$this udp cleanup!!!")
        mUDPClientSocket.close()
        udpRecvSocket.close()
        return true
    }

    /**
     * Only sets the flag. The scan notices it after its current receive returns or times out, and
     * not while a sweep of sends is running.
     */
    fun stopScan() {
        needStopScan = true
        Log.e("ds", "stopScan $this true")
    }

    override fun send(data: ByteArray, offset: Int, length: Int): Boolean? {
        return null
    }

    override fun recv(data: ByteArray, offset: Int, length: Int): Int {
        return 0
    }

    override fun receiveTargetSize(data: ByteArray, size: Int) {
    }

    override fun receiveInteger(): Int {
        return 0
    }

    override fun receiveString(): String {
        return ""
    }

    /**
     * Eight bytes drawn independently from 0 to 255, with no check for uniqueness.
     */
    fun genPeerID(): ByteArray {
        return ByteArray(8) { (0..255).random().toByte() }
    }

    /**
     * Builds a request, sends it to host on every try and waits up to one second for a single
     * reply byte. A reply of 0x06 stores host as connectedHost. The result is the last byte
     * received, 0x0e after a socket error, 0 when nothing arrived, or 0 at once when the name
     * cannot be encoded.
     */
    internal fun connectToHostV2(
        clientName: String,
        clientVer: String,
        androidID: ByteArray,
        host: LocalHost,

        ): Byte {
        Log.e("ds", "connectToHostV2 ${host.versionCode}")

        try {
            // Reset here because the scan and the sure sends share this socket and may have left
            // another timeout on it.
            mUDPClientSocket.soTimeout = 1000
        } catch (e: SocketException) {
            e.printStackTrace()
        }

        // generate the client name's bytes
        val clientNameUTF16LEBytes: ByteArray
        try {
            clientNameUTF16LEBytes = HelperClass.getUTF16LEBytes(clientName)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            return 0x00
        }

        // generate the client version's bytes
        val clientVerBytes = clientVer.toByteArray(Charset.forName("US-ASCII"))

        // generate Android version string

        val androidVerBytes = (Build.VERSION.RELEASE).toByteArray()

        // Example: a release string of two ASCII characters gives 2 bytes and a 10-byte array,
        // with the prefix in bytes 0 to 7 and the version in bytes 8 and 9.
        val androidVerStrBytesLen = androidVerBytes.size

        // 8 is the initial number of byte "Android_"
        val androidVerStrBytes = ByteArray(androidVerStrBytesLen + 8)
        androidVerStrBytes[0] = 0x41
        androidVerStrBytes[1] = 0x6e
        androidVerStrBytes[2] = 0x64
        androidVerStrBytes[3] = 0x72
        androidVerStrBytes[4] = 0x6f
        androidVerStrBytes[5] = 0x69
        androidVerStrBytes[6] = 0x64
        androidVerStrBytes[7] = 0x5f


        // 8 is the initial number of byte "Android_"
        for (i in 8..7 + androidVerStrBytesLen) {
            val sysVer = Build.VERSION.RELEASE
            val bytes = (sysVer).toByteArray()

            // The range 8..7 + length is empty when the release string is empty, leaving only the
            // prefix.
            androidVerStrBytes[i] = bytes[i - 8]
        }

        // data = pkgType + ANDROID_ID + peerid + client_name_length + client_name + client_version_length + client_version + android_version_length + andoid_version
        val sendData =
            byteArrayOf(0x35) + androidID + genPeerID() + clientNameUTF16LEBytes.size.toByte() + clientNameUTF16LEBytes +
                    clientVerBytes.size.toByte() + clientVerBytes +
                    androidVerStrBytes.size.toByte() + androidVerStrBytes

        // Holds the reply byte. Its content after the loop is the result, and it keeps its last
        // value between tries.
        val recvData = byteArrayOf(0)



        needStopConnect = false



        //init finished
        var timeoutCount = 0
        do {
            val receivePacket = DatagramPacket(recvData, 1)

            val sendPacket: DatagramPacket
            try {
                sendPacket = DatagramPacket(
                    sendData,
                    sendData.size,
                    InetAddress.getByName(host.address),
                    port
                )
            } catch (e1: UnknownHostException) {
                e1.printStackTrace()
                // A resolution failure ends the handshake with whatever byte was last received,
                // which is 0 on the first try.
                return recvData[0]
            }

            try {
                mUDPClientSocket.send(sendPacket)
            } catch (e1: IOException) {
                e1.printStackTrace()
                // A send failure is recorded, but the loop still waits for a reply, which may
                // overwrite it.
                recvData[0] = 0x0e
            }

            try {
                mUDPClientSocket.receive(receivePacket)

            } catch (e1: SocketTimeoutException) {
                e1.printStackTrace()
                // Only timeouts count. Ten of them, about ten seconds at the one-second timeout,
                // end the loop.
                timeoutCount++
            } catch (e1: IOException) {
                e1.printStackTrace()
                recvData[0] = 0x0e
                // Any other receive error ends the handshake with 0x0e.
                break
            }

            if (recvData[0] == 0x06.toByte()) {
                // connectedHost is set only here and in connectToHost within this class, which
                // enables the send methods.
                connectedHost = host
                break
            }
        } while (timeoutCount < 10 && !needStopConnect)

        return recvData[0]
    }

    /**
     * Same retry loop and results as connectToHostV2, but with another layout: two fixed header
     * bytes and exactly the first eight bytes of androidID, which must have at least eight, and no
     * peer ID.
     */
    internal fun connectToHost(
        clientName: String,
        clientVer: String,
        androidID: ByteArray,
        host: LocalHost,

        ): Byte {

        try {
            mUDPClientSocket.soTimeout = 1000
        } catch (e: SocketException) {
            e.printStackTrace()
        }

        // generate the client name's bytes
        val clientNameBytes: ByteArray
        try {
            clientNameBytes = HelperClass.getUTF16LEBytes(clientName)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            return 0x00
        }

        // generate the client version's bytes
        val clientVerBytes = clientVer.toByteArray(Charset.forName("US-ASCII"))


        // generate Android version string
        val androidVerBytes = (Build.VERSION.RELEASE).toByteArray()

        val androidVerStringBytesLength = androidVerBytes.size

        // 8 is the initial number of byte "Android_"
        val androidVerStringBytes = ByteArray(androidVerStringBytesLength + 8)
        androidVerStringBytes[0] = 0x41
        androidVerStringBytes[1] = 0x6e
        androidVerStringBytes[2] = 0x64
        androidVerStringBytes[3] = 0x72
        androidVerStringBytes[4] = 0x6f
        androidVerStringBytes[5] = 0x69
        androidVerStringBytes[6] = 0x64
        androidVerStringBytes[7] = 0x5f


        for (i in 8..7 + androidVerStringBytesLength) {
            val sysVer = Build.VERSION.RELEASE
            val bytes = (sysVer).toByteArray()
            androidVerStringBytes[i] = bytes[i - 8]
        }


        // With n name bytes, v version bytes and a string bytes, the array has 14 + n + v + a
        // bytes. The name length sits at 10 with the name from 11, the version length at 11 + n
        // with the version from 12 + n, and the string length at 12 + n + v with the string from
        // 13 + n + v. Example: n = 4, v = 5, a = 10 gives 33 bytes, the last one written at index
        // 31, so index 32 stays 0.
        val sendData =
            ByteArray(3 + 8 + 1 + clientNameBytes.size + 1 + clientVerBytes.size + 1 + androidVerStringBytes.size)

        // pkgType
        sendData[0] = 0x12
        sendData[1] = 0x04
        // client ID
        sendData[2] = androidID[0]
        sendData[3] = androidID[1]
        sendData[4] = androidID[2]
        sendData[5] = androidID[3]
        sendData[6] = androidID[4]
        sendData[7] = androidID[5]
        sendData[8] = androidID[6]
        sendData[9] = androidID[7]


        // length of client name
        sendData[10] = clientNameBytes.size.toByte()
        // copy client name
        System.arraycopy(clientNameBytes, 0, sendData, 11, clientNameBytes.size)

        // length of client version
        sendData[11 + clientNameBytes.size] = clientVerBytes.size.toByte()
        // client version
        for (i in clientVerBytes.indices)
            sendData[i + 12 + clientNameBytes.size] = clientVerBytes[i]

        // length of android version
        sendData[12 + clientNameBytes.size + clientVerBytes.size] =
            androidVerStringBytes.size.toByte()
        // android version
        for (i in androidVerStringBytes.indices)
            sendData[i + 13 + clientNameBytes.size + clientVerBytes.size] = androidVerStringBytes[i]


        // One-byte reply buffer, interpreted exactly as in connectToHostV2.
        val recvData = byteArrayOf(0)

        needStopConnect = false

        //init finished
        var timeoutCount = 0
        do {
            val receivePacket = DatagramPacket(recvData, 1)

            val sendPacket: DatagramPacket
            try {
                sendPacket =
                    DatagramPacket(sendData, sendData.size, InetAddress.getByName(host.address), port)
            } catch (e: UnknownHostException) {
                e.printStackTrace()
                return recvData[0]
            }

            try {
                mUDPClientSocket.send(sendPacket)
            } catch (e: IOException) {
                e.printStackTrace()
                recvData[0] = 0x0e
            }

            try {
                mUDPClientSocket.receive(receivePacket)

            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
                timeoutCount++
            } catch (e: IOException) {
                e.printStackTrace()
                recvData[0] = 0x0e
                break
            }

            // Any reply byte other than 0x06 falls through to another try without counting as a
            // timeout.
            if (recvData[0] == 0x06.toByte()) {
                connectedHost = host
                break
            }
        } while (timeoutCount < 10 && !needStopConnect)

        return recvData[0]
    }

    companion object {

        /**
         * Largest slice that send(data) puts in one datagram; larger arrays are split into slices
         * of this size.
         */
        const val sendBufferSize = 1464

        /**
         * Returns true when any interface whose display name contains rndis, ap, wlan1, wlan2 or
         * eth1 has a non-loopback IPv4 address. The break leaves only that interface's address
         * loop, and the flag stays true.
         */
        fun isInTethering(): Boolean {
            var flag = false
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()

                while (interfaces.hasMoreElements()) {
                    val networkInterface = interfaces.nextElement()

                    val addrs = networkInterface.inetAddresses

                    while (addrs.hasMoreElements()) {
                        val inetAddress = addrs.nextElement()

                        if ((!inetAddress.isLoopbackAddress)
                            && (networkInterface.displayName.contains("rndis") || networkInterface.displayName.contains(
                                "ap"
                            ) || networkInterface.displayName.contains("wlan1")
                                    || networkInterface.displayName.contains("wlan2")
                                    || networkInterface.displayName.contains("eth1"))
                        ) {
                            if (inetAddress.address.size == 4) //only return IPv4 address
                            {
                                flag = true
                                break
                            }
                        }
                    }
                }
            } catch (ex: SocketException) {
                ex.printStackTrace()
            }

            return flag
        }



        /**
         * Collects non-loopback IPv4 addresses for findServer. With onlyUsb, only interfaces whose
         * names contain rndis0 or ncm count. Otherwise, names containing wlan, eth, rndis or ap
         * count, and an rmnet address is kept aside and returned alone only when that list stays
         * empty; when several exist, the last one seen wins. An enumeration error returns whatever
         * was gathered before it.
         */
        fun getLocalIpAddress(onlyUsb: Boolean): List<InetAddress> {
            val inetAddresses = mutableListOf<InetAddress>()
            var ispAddress: InetAddress? = null
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()

                while (interfaces.hasMoreElements()) {
                    val networkInterface = interfaces.nextElement()
                    Log.e("yyy", "networkinterface: ${networkInterface.displayName}")

                    val addrs = networkInterface.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val inetAddress = addrs.nextElement()

                        if (onlyUsb) {
                            if ((!inetAddress.isLoopbackAddress) && (networkInterface.displayName.contains(
                                    "rndis0"
                                ) || networkInterface.displayName.contains("ncm"))
                            ) {
                                Log.e("ds", "getLocalIpAddress: ${networkInterface.displayName}, ${inetAddress.hostAddress},  ${inetAddress.address.size}")
                                if (inetAddress.address.size == 4) //only return IPv4 address
                                    inetAddresses.add(inetAddress)
                            }
                        } else {
                            if ((!inetAddress.isLoopbackAddress) && (networkInterface.displayName.contains(
                                    "wlan"
                                ) || networkInterface.displayName.contains("eth") ||
                                        networkInterface.displayName.contains("rndis") || networkInterface.displayName.contains(
                                    "ap"
                                ))

                            ) {
                                if (inetAddress.address.size == 4) //only return IPv4 address
                                    inetAddresses.add(inetAddress)
                            }
                            if ((!inetAddress.isLoopbackAddress) && (networkInterface.displayName.contains(
                                    "rmnet"
                                ) )
                            ) {
                                Log.e(
                                    "ds",
                                    "ISP getLocalIpAddress: ${networkInterface.displayName}, ${inetAddress.hostAddress},  ${inetAddress.address.size}"
                                )
                                if (inetAddress.address.size == 4) {//only return IPv4 address
                                    ispAddress = inetAddress
                                }
                            }

                        }
                    }
                }
            } catch (ex: SocketException) {
                ex.printStackTrace()
            }

            if (inetAddresses.isEmpty() && !onlyUsb) {
                ispAddress?.let { inetAddresses.add(it) }
            }

            return inetAddresses
        }
    }

}
