/*
 * Fills a Compose list of game devices and their game IDs from the connected host, and launches
 * games on that host. onResume picks the transport: if the peer connection reports the host can
 * send games data over RTC, it registers dataChannelEvent and asks for all games on the MBus
 * channel; otherwise it runs getAllGameList on the IO dispatcher against a LocalHost over TCP port
 * 28459. Both paths parse the same device record shape and post list changes to the main
 * dispatcher. launchGame follows the transport recorded in isSupportRtc, and onPause releases the
 * TCP connection and the data channel listener.
 */
package com.zenrimex.gamecenter

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.network.NetworkTCP
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.ByteArrayEx
import com.zenrimex.utilities.StringEx
import com.zenrimex.utilitytools.NaluPacketParser
import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GameListViewModel : ViewModel() {
    // devices reported by the host, each with its own game list
    val gameDeviceList: SnapshotStateList<GameDevice> = mutableStateListOf<GameDevice>()

    // reassembles the games data packets received over the data channel
    val gamesDataNaluPacketParser = NaluPacketParser(null, null)

    /**Tells whether the host can send games data by rtc*/
    private var isSupportRtc = false

    // callback for the game launch result
    var onGameLaunchResult: ((Boolean) -> Unit)? = null

    /**
     * Reads a device count, then that many records, on the calling thread with blocking reads,
     * which is why onResume runs it on Dispatchers.IO. Only records with app type 1 carry a name,
     * UID, game count and game IDs; for any other type only the type byte is read. Returns false
     * when the connected host is not a LocalHost, has no address, any read yields null or an
     * IOException is thrown, and true otherwise.
     */
    private fun getAllGameList(): Boolean {
        Log.e("", "getAllGameListTCP " + (MoApplication.connectedHost as? LocalHost).toString())
        when (val connectedHost = MoApplication.connectedHost) {
            is LocalHost -> {
                val ip = connectedHost.address ?: return false
                val hostIP = InetAddress.getByName(ip)
                try {
                    // Any connection left from an earlier call is cleaned up before it is
                    // replaced.
                    networkTCP?.cleanUp()
                    networkTCP = NetworkTCP(hostIP, 28459)
                    networkTCP?.send(byteArrayOf(CMD_GET_ALLGAMES.code.toByte()))

                    val deviceCount = networkTCP?.receiveInteger() ?: return false
                    for (i in 0 until deviceCount) {
                        val appType = networkTCP?.receiveByte() ?: return false
                        if (appType == 1.toByte()) {
                            val gameDeviceName = networkTCP?.receiveString() ?: return false
                            val gameDeviceUID = networkTCP?.receiveString() ?: return false
                            val gameCount = networkTCP?.receiveInteger() ?: return false
                            val curDevice = GameDevice(appType.toInt(), gameDeviceUID, gameDeviceName)
                            // The list is read by Compose on the main thread while this loop runs
                            // on IO, so each change is posted to Dispatchers.Main, where it is
                            // queued in launch order; the device is therefore added before its
                            // games.
                            viewModelScope.launch(Dispatchers.Main) {
                                gameDeviceList.add(curDevice)
                            }
                            for (j in 0 until gameCount) {
                                val gameID = networkTCP?.receiveString() ?: return false
                                viewModelScope.launch(Dispatchers.Main) {
                                    curDevice.addGame(gameID)
                                }
                            }
                        }

                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    return false
                }

                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Handles only messages of at least two bytes whose first byte is 0x10. A second byte of 0x00
     * marks a games-data fragment, and 0x02 marks a launch result.
     */
    val dataChannelEvent = object : PeerConnectionClient.DataChannelEvent {
        override fun onMessage(data: ByteBuffer) {
            if (data.limit() >= 2 && data.get(0) == 0x10.toByte()) {
                when (data.get(1)) {
                    0x00.toByte() -> {
                        // Only the payload after the two header bytes goes to the parser, and a
                        // non-null result is treated as one complete games-data message.
                        val nal = gamesDataNaluPacketParser.insertPacket(
                            data.array(),
                            2,
                            data.remaining() - 2
                        )
                        nal?.let { buffer ->
                            val byteBuffer = buffer.array()
                            // The layout is a 4-byte device count, then per device one type byte;
                            // for type 1 it continues with a name length and name, a UID length
                            // and UID, a game count, and then a length and ID for each game.
                            // Lengths are byte counts of UTF-16LE text, so the name "AB" has
                            // length 4. Each read is guarded by hasBytes, and a short buffer ends
                            // parsing through return@let while keeping the devices already posted.
                            if (!hasBytes(byteBuffer, 0, 4)) return@let
                            val deviceCount = ByteArrayEx.byteArrayToInt(byteBuffer, 0)
                            var offset = 4
                            for (i in 0 until deviceCount) {
                                if (!hasBytes(byteBuffer, offset, 1)) return@let
                                val appType = byteBuffer[offset++]
                                if (appType == 1.toByte()) {
                                    if (!hasBytes(byteBuffer, offset, 4)) return@let
                                    val gameDeviceNameLength =
                                        ByteArrayEx.byteArrayToInt(byteBuffer, offset)
                                    offset += 4
                                    if (!hasBytes(byteBuffer, offset, gameDeviceNameLength)) return@let
                                    val gameDeviceName = String(
                                        byteBuffer,
                                        offset,
                                        gameDeviceNameLength,
                                        Charset.forName("UTF-16LE")
                                    )
                                    offset += gameDeviceNameLength
                                    if (!hasBytes(byteBuffer, offset, 4)) return@let
                                    val gameDeviceUIDLength =
                                        ByteArrayEx.byteArrayToInt(byteBuffer, offset)
                                    offset += 4
                                    if (!hasBytes(byteBuffer, offset, gameDeviceUIDLength)) return@let
                                    val gameDeviceUID = String(
                                        byteBuffer,
                                        offset,
                                        gameDeviceUIDLength,
                                        Charset.forName("UTF-16LE")
                                    )
                                    offset += gameDeviceUIDLength
                                    if (!hasBytes(byteBuffer, offset, 4)) return@let
                                    val gameCount = ByteArrayEx.byteArrayToInt(byteBuffer, offset)
                                    offset += 4
                                    // The device is built and posted before its games are parsed,
                                    // so a truncated game list leaves the device with only the
                                    // games read so far.
                                    val curDevice = GameDevice(appType.toInt(), gameDeviceUID, gameDeviceName)
                                    viewModelScope.launch(Dispatchers.Main) {
                                        gameDeviceList.add(curDevice)
                                    }

                                    for (j in 0 until gameCount) {
                                        if (!hasBytes(byteBuffer, offset, 4)) return@let
                                        val gameIDLength =
                                            ByteArrayEx.byteArrayToInt(byteBuffer, offset)
                                        offset += 4
                                        if (!hasBytes(byteBuffer, offset, gameIDLength)) return@let
                                        val gameID = String(
                                            byteBuffer,
                                            offset,
                                            gameIDLength,
                                            Charset.forName("UTF-16LE")
                                        )
                                        offset += gameIDLength
                                        viewModelScope.launch(Dispatchers.Main) {
                                            curDevice.addGame(gameID)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    0x02.toByte() -> {
                        // game launch result
                        if (data.limit() >= 3) {
                            // A result byte of 0x00 counts as success, and any other value counts
                            // as failure. The callback runs on the thread that delivers onMessage.
                            onGameLaunchResult?.invoke(data.get(2) == 0x00.toByte())
                        }
                    }
                }
            }
        }
    }

    /**
     * Checking offset <= size - length instead of offset + length <= size keeps large lengths from
     * overflowing. For a 10-byte buffer at offset 6, a length of 4 passes (6 <= 6), a length of 5
     * fails, and a negative length read from corrupt data is rejected.
     */
    private fun hasBytes(buffer: ByteArray, offset: Int, length: Int): Boolean {
        return offset >= 0 && length >= 0 && offset <= buffer.size - length
    }

    /**
     * The list is cleared before each reload so that resuming again does not duplicate devices.
     * Once isSupportRtc is set, it stays true for the life of this view model.
     */
    fun onResume () {
        MoApplication.peerConnectionClient?.let {
            if (it.hostCanGetGamesDataInRtc()) {
                isSupportRtc = true
                gameDeviceList.clear()
                it.addDataChannelEvent(dataChannelEvent)
                it.sendToMBusChannel(
                    byteArrayOf(PeerConnectionClient.RTC_RQ_GAMES, PeerConnectionClient.RTC_RQ_GAMES_ALL)
                )
            }
        }

        // The Boolean returned by getAllGameList is discarded, so a failed load just leaves the
        // list empty or partly filled.
        if (!isSupportRtc) {
            gameDeviceList.clear()
            viewModelScope.launch(Dispatchers.IO) {
                getAllGameList()
            }
        }
    }

    /**
     * The listener is removed under the same hostCanGetGamesDataInRtc check that decided whether
     * onResume added it.
     */
    fun onPause () {
        networkTCP?.cleanUp()
        MoApplication.peerConnectionClient?.let {
            if (it.hostCanGetGamesDataInRtc()) {
                it.removeDataChannelEvent(dataChannelEvent)
            }
        }
    }

    // launch game, the result is reported through onGameLaunchResult
    internal fun launchGame (gameDevice:GameDevice, gameId: Int, onGameLaunchResult: (Boolean)->Unit) {
        // gameId is a position in gameList, and an index past the end returns without invoking the
        // callback.
        if (gameId >= gameDevice.gameList.size)
            return

        val gameString = gameDevice.gameList[gameId]
        if (isSupportRtc) {
            this.onGameLaunchResult = onGameLaunchResult
            // The message is two header bytes followed by the device ID and the game string, each
            // as null-terminated UTF-16LE. The result arrives later through the 0x02 case of
            // dataChannelEvent, which calls the callback stored just above.
            var msgBytes = byteArrayOf(PeerConnectionClient.RTC_RQ_GAMES, PeerConnectionClient.RTC_RQ_GAMES_LAUNCH)
            msgBytes += StringEx.getUTF16LEBytesWithNullTerminated(gameDevice.deviceId)
            msgBytes += StringEx.getUTF16LEBytesWithNullTerminated(gameString)
            MoApplication.peerConnectionClient?.sendToMBusChannel(msgBytes)
            Log.e("","game launch ${msgBytes.size}")
        } else {
            try {
                // Reuses the connection opened by getAllGameList and blocks on receiveByte. If
                // networkTCP is null, the null result is not 0x00, so the callback gets false; on
                // an IOException the callback is never invoked.
                networkTCP?.send(byteArrayOf(CMD_LAUNCH_GAME.code.toByte()))
                networkTCP?.sendString(gameDevice.deviceId)
                networkTCP?.sendString(gameString)
                onGameLaunchResult.invoke(networkTCP?.receiveByte() == 0x00.toByte())
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Opened by getAllGameList, reused by the TCP path of launchGame, and cleaned up in onPause
     * and before each new load.
     */
    private var networkTCP: NetworkTCP? = null

    companion object {
        /**
         * Each command goes out as a single byte through code.toByte(): 0 requests all games and 1
         * launches one.
         */
        private const val CMD_GET_ALLGAMES = '\u0000'
        private const val CMD_LAUNCH_GAME = '\u0001'
    }
}
