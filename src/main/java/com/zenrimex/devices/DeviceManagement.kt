/*
 * Keeps a list of virtual input devices and sends apply, remove, list and profile commands to the
 * connected host over either a Bluetooth link or a peer data channel. Each request method first
 * stores its callback in a field, then returns silently unless a host is connected and
 * authenticated. On Bluetooth it writes the command and reads the reply itself on an IO coroutine.
 * On the peer path it registers dataChannelEvent and sends, and onMessage later routes the reply
 * by its second byte to whichever callback is stored at that moment.
 */
package com.zenrimex.devices

import android.util.Log
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.BluetoothHost
import com.zenrimex.network.PeerConnectionClient
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceManagement{

    companion object {
        /**
         * Action codes go in the second byte of every command. Bluetooth replies carry them in
         * their first byte, and peer replies carry them in their second.
         */
        const val ACTION_APPLY: Byte = 0
        const val ACTION_REMOVE: Byte = 1
        const val ACTION_GET: Byte = 2
        const val ACTION_PROFILE: Byte = 3

        /**
         * Device type codes form the first byte of each (type, player) pair in apply and remove
         * commands.
         */
        const val DT_MOUSE: Byte = 0
        const val DT_KEYBOARD: Byte = 1
        const val DT_GAMEPAD: Byte = 2
        const val DT_X360_CONTROLLER: Byte = 3
        const val DT_DSU_CONTROLLER: Byte = 4

        const val DT_GAMEPAD_ZENRIMEX: Byte = 0
        const val DT_GAMEPAD_VJOY: Byte = 1

        /**
         * Returns null for any number not listed. For example, 9 gives DT_X360_CONTROLLER, 2 gives
         * DT_GAMEPAD and 1 gives null.
         */
        fun getDTFromInputDevice(inputDeviceType: Int): Byte? {
            return when (inputDeviceType) {
                9 -> {
                    DT_X360_CONTROLLER
                }
                10 -> {
                    DT_DSU_CONTROLLER
                }
                DT_GAMEPAD.toInt() -> {
                    DT_GAMEPAD
                }
                else -> null
            }
        }
    }


    /**
     * A type and player pair is one entry, written to commands as two consecutive bytes.
     */
    data class DeviceMeta(val deviceType: Byte, val playerID: Byte)

    /**
     * applyDevices sends this list. addAppliedDevice keeps it free of repeated pairs, and only
     * clearAppliedDevices empties it.
     */
    private var appliedDeviceList: ArrayList<DeviceMeta> = ArrayList()

    /**
     * Each request overwrites its matching field, so a reply always goes to the most recent
     * caller. The defaults do nothing.
     */
    var onApplyDeviceResult: (Boolean) -> Unit = {}
    var onGetPluggedInDevicesResult: (listData: ByteArray) -> Unit = {}
    var onRemovePluggedInDevicesResult: (listData: ByteArray) -> Unit = {}
    var onGetProfileResult: (listData: BooleanArray) -> Unit = {}
    var onUpdateProfileResult: (listData: Int) -> Unit = {}

    /**
     * Only peer messages whose first byte is 4 are handled. Indices are absolute and data.array()
     * is read directly, so the message is taken to start at index 0 of its backing array.
     */
    val dataChannelEvent = object : PeerConnectionClient.DataChannelEvent {
        override fun onMessage(data: ByteBuffer) {
            if (data.get(0) == 4.toByte()) {
                if (data.get(1) == ACTION_PROFILE) {
                    // Bytes 2 to 4 are three flags. getOrElse turns a missing byte into false
                    // rather than throwing.
                    val bs = booleanArrayOf(data.array().getOrElse(2) { 0 } != 0.toByte(),
                        data.array().getOrElse(3) { 0 } != 0.toByte(),
                        data.array().getOrElse(4) { 0 } != 0.toByte())
                    Log.e("", "getProfile rtc, ${bs[0]},  ${bs[1]}")
                    onGetProfileResult(bs)
                } else if (data.get(1) == ACTION_GET) {
                    // The end index is remaining(), which is the message length only while the
                    // position is 0. With 7 bytes, indices 2 to 6 go out. The get and remove
                    // callbacks both receive the same list, whichever request was pending.
                    onGetPluggedInDevicesResult(data.array().copyOfRange(2, data.remaining()))
                    onRemovePluggedInDevicesResult(data.array().copyOfRange(2, data.remaining()))
                } else if (data.get(1) == 4.toByte() && data.remaining() == 3) {
                    Log.e("", "RTC_RP_DEVICE_STATUS_PROFILE_UPDATE, ${data.get(2)}")
                    onUpdateProfileResult(data.get(2).toInt())
                } else if (data.get(1) == ACTION_APPLY) {
                    onApplyDeviceResult(true)
                }
            }
        }
    }

    /**
     * A linear scan compares both fields. It returns false and leaves the list unchanged on a
     * repeat, and returns true after appending.
     */
    fun addAppliedDevice(device: DeviceMeta): Boolean {
        appliedDeviceList.forEach {
            if (it.deviceType == device.deviceType && it.playerID == device.playerID) {
                return false
            }
        }
        appliedDeviceList.add(device)
        return true
    }

    /**
     * If already connected, adds X360 player 0 unless present and sends the whole list. The no-op
     * callback replaces any stored apply callback.
     */
    fun applyDefaultDevices() {
        if (!MoApplication.isConnectedToServer()) {
            return
        }
        addAppliedDevice(DeviceMeta(DT_X360_CONTROLLER, 0))
        applyDevices { }
    }

    fun clearAppliedDevices() {
        appliedDeviceList.clear()
    }

    /**
     * The callback is stored before the checks. Failing a check or lacking a link returns without
     * calling it, while an empty list reports false at once.
     */
    fun applyDevices(onApplyDeviceResult: (Boolean) -> Unit) {
        this.onApplyDeviceResult = onApplyDeviceResult
        val connectedHost = MoApplication.connectedHost ?: return
        if (!connectedHost.isAuthenticated())
            return

        if (appliedDeviceList.size <= 0) {
            onApplyDeviceResult(false)
            return
        }

        if (MoApplication.connectedHost is BluetoothHost) {
            val bth = MoApplication.bth ?: return
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Layout: prefix, action, count, then pairs, sent as the full 256 bytes with
                    // zero padding. Two devices give [0x31, 0, 2, t1, p1, t2, p2, 0, ...]. Because
                    // 3 + 2n must be at most 256, the buffer fits at most 126 pairs.
                    val cmd = ByteArray(256)
                    cmd[0] = 0x31
                    cmd[1] = DeviceManagement.ACTION_APPLY
                    cmd[2] = appliedDeviceList.size.toByte()
                    var i = 3
                    appliedDeviceList.forEach {
                        cmd[i++] = it.deviceType
                        cmd[i++] = it.playerID
                    }
                    bth.send(cmd)
                    val data = ByteArray(256)
                    // The reply is read but not inspected. Any completed recv reports true, on an
                    // IO thread, while an IOException is only printed and no callback runs.
                    bth.recv(data)
                    onApplyDeviceResult(true)

                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            // Same layout as the Bluetooth command, but with first byte 5 and the whole command
            // prefixed by RTC_RQ_DEVICE. The reply reaches onMessage.
            val peerConnectionClient = MoApplication.peerConnectionClient ?: return
            val cmd = ByteArray(256)
            cmd[0] = 5
            cmd[1] = ACTION_APPLY
            cmd[2] = appliedDeviceList.size.toByte()
            var i = 3
            appliedDeviceList.forEach {
                cmd[i++] = it.deviceType
                cmd[i++] = it.playerID
            }
            peerConnectionClient.addDataChannelEvent(dataChannelEvent)
            peerConnectionClient.sendToMBusChannel(byteArrayOf(PeerConnectionClient.RTC_RQ_DEVICE) + cmd)
        }
    }

    fun getPluggedInDevices(onGetPluggedInDevicesResult: (listData: ByteArray) -> Unit) {
        this.onGetPluggedInDevicesResult = onGetPluggedInDevicesResult
        val connectedHost = MoApplication.connectedHost ?: return
        if (!connectedHost.isAuthenticated())
            return

        if (MoApplication.connectedHost is BluetoothHost) {
            val bth = MoApplication.bth ?: return
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Two-byte query. The reply has ACTION_GET in its first byte followed by the
                    // device bytes, and any other first byte is dropped without a callback.
                    val cmd = byteArrayOf(0x31, ACTION_GET)
                    bth.send(cmd)
                    val data = ByteArray(64)
                    val length = bth.recv(data)
                    if (data[0] == ACTION_GET) {
                        Log.e("", "getPluggedInDevices udp, ${data[0]}, ${data[1]}, ${data[2]}, ${data[3]}, ${data[4]}, ${data[5]}")
                        // copyOfRange starts after the action byte and ends at the count recv
                        // returned.
                        onGetPluggedInDevicesResult(data.copyOfRange(1, length))
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            val peerConnectionClient = MoApplication.peerConnectionClient ?: return
            val b = byteArrayOf(5, ACTION_GET)
            peerConnectionClient.addDataChannelEvent(dataChannelEvent)
            peerConnectionClient.sendToMBusChannel(byteArrayOf(PeerConnectionClient.RTC_RQ_DEVICE) + b)
        }
        // Logged on both paths right after sending, before any Bluetooth reply arrives. It is not
        // logged on the early returns.
        Log.e("", "getPluggedInDevices null")
    }

    /**
     * Each pair is (device type, player), encoded like applyDevices with ACTION_REMOVE.
     */
    fun removePluggedInDevice(devices: Array<Pair<Byte, Byte>>, onRemovePluggedInDevicesResult: (listData: ByteArray) -> Unit) {
        this.onRemovePluggedInDevicesResult = onRemovePluggedInDevicesResult
        val connectedHost = MoApplication.connectedHost ?: return
        if (!connectedHost.isAuthenticated())
            return

        if (MoApplication.connectedHost is BluetoothHost) {
            val bth = MoApplication.bth ?: return
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val cmd = ByteArray(256)
                    cmd[0] = 0x31
                    cmd[1] = ACTION_REMOVE
                    cmd[2] = devices.size.toByte()
                    var i = 3
                    devices.forEach {
                        cmd[i++] = it.first
                        cmd[i++] = it.second
                    }
                    bth.send(cmd)
                    val data = ByteArray(64)
                    val length = bth.recv(data)
                    // A remove reply is recognised by ACTION_GET in its first byte and carries the
                    // device list after it.
                    if (data[0] == ACTION_GET) {
                        onRemovePluggedInDevicesResult(data.copyOfRange(1, length))
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            val peerConnectionClient = MoApplication.peerConnectionClient ?: return
            val cmd = ByteArray(256)
            cmd[0] = 5
            cmd[1] = ACTION_REMOVE
            cmd[2] = devices.size.toByte()
            var i = 3
            devices.forEach {
                cmd[i++] = it.first
                cmd[i++] = it.second
            }
            peerConnectionClient.addDataChannelEvent(dataChannelEvent)
            peerConnectionClient.sendToMBusChannel(byteArrayOf(PeerConnectionClient.RTC_RQ_DEVICE) + cmd)
        }
    }

    /**
     * Unlike the other requests, the callback is stored only after the host checks pass.
     */
    fun getProfile(onResult: (listData: BooleanArray) -> Unit) {
        val connectedHost = MoApplication.connectedHost ?: return
        if (!connectedHost.isAuthenticated())
            return

        onGetProfileResult = onResult
        if (MoApplication.connectedHost is BluetoothHost) {
            val bth = MoApplication.bth ?: return
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // A third byte of 0 marks a profile query. The four-byte reply holds the
                    // action byte followed by three flags.
                    val cmd = byteArrayOf(0x31, ACTION_PROFILE, 0)
                    bth.send(cmd)
                    val data = ByteArray(4)
                    bth.recv(data)
                    if (data[0] == ACTION_PROFILE) {
                        val bs = booleanArrayOf(data[1] != 0.toByte(),
                            data[2] != 0.toByte(), data[3] != 0.toByte())
                        Log.e("", "getProfile bth, ${bs[0]},  ${bs[1]}")
                        onResult(bs)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            val peerConnectionClient = MoApplication.peerConnectionClient ?: return
            peerConnectionClient.addDataChannelEvent(dataChannelEvent)
            peerConnectionClient.sendToMBusChannel(byteArrayOf(PeerConnectionClient.RTC_RQ_DEVICE) + byteArrayOf(5, ACTION_PROFILE, 0))
        }
    }

    fun updateProfile(xboxUnplug: Boolean,
                      dinputUnplug: Boolean,
                      dsuUnplug: Boolean,
                      onUpdateProfileResult: (listData: Int) -> Unit) {
        this.onUpdateProfileResult = onUpdateProfileResult
        val connectedHost = MoApplication.connectedHost ?: return
        if (!connectedHost.isAuthenticated())
            return
        // Built with the Bluetooth prefix. A third byte of 0x01 marks an update, as opposed to 0
        // for a query, and bytes 3 to 5 hold the three unplug flags.
        val b = ByteArray(6)
        b[0] = 0x31
        b[1] = ACTION_PROFILE
        b[2] = 0x01
        b[3] = if (xboxUnplug) {
            0x01
        } else {
            0x00
        }
        b[4] = if (dinputUnplug) {
            0x01
        } else {
            0x00
        }
        b[5] = if (dsuUnplug) {
            0x01
        } else {
            0x00
        }

        if (MoApplication.connectedHost is BluetoothHost) {
            val bth = MoApplication.bth ?: return
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    bth.send(b)
                    val data = ByteArray(2)
                    val len = bth.recv(data)
                    // Only a two-byte reply beginning 0x04 is accepted, and its second byte is
                    // passed on.
                    if (len != 2)
                        return@launch
                    if (data[0] == 0x04.toByte()) {
                        onUpdateProfileResult(data[1].toInt())
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            val peerConnectionClient = MoApplication.peerConnectionClient ?: return
            peerConnectionClient.addDataChannelEvent(dataChannelEvent)
            // Overwriting the prefix here keeps 0x31 on the Bluetooth path. The reply arrives as
            // onMessage's three-byte status branch.
            b[0] = 5
            peerConnectionClient.sendToMBusChannel(byteArrayOf(PeerConnectionClient.RTC_RQ_DEVICE) + b)
        }
    }

    /**
     * Only unregisters the listener, and does nothing without a peer client. The device list and
     * the callbacks stay as they are.
     */
    fun close() {
        val peerConnectionClient = MoApplication.peerConnectionClient ?: return
        peerConnectionClient.removeDataChannelEvent(dataChannelEvent)
    }
}
