/*
 * Sets up a WebRTC peer connection with one ordered data channel named mbus. The offer and ICE
 * candidates travel either over UDP, as binary frames with acknowledgements, or over a WebSocket
 * signalling server, as JSON. Each secondary constructor picks a transport and starts initRtc at
 * its own moment; the observers then send the offer and candidates. Meanwhile resendLostMsg
 * repeats unacknowledged messages each second until the channel opens, the client quits or a
 * timeout passes. Once mbus opens, the observer runs the authentication handshake and passes other
 * binary messages to the registered DataChannelEvent listeners, while the host* checks gate
 * features by version.
 */
package com.zenrimex.network

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.utilities.ByteArrayEx
import com.zenrimex.utilities.HelperClass
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * The primary constructor only stores the context and listener and runs the field initializers; it
 * creates no peer connection, so callers use a secondary constructor, each of which reaches
 * initRtc at a different point.
 */
class PeerConnectionClient(val context: Context, val connectionEvent: ConnectionEvent) {
    companion object {
        /**
         * Command bytes for UDP signalling, placed at offset 0 of a frame after the leading 51
         * marker. onConnectMsgFromUdpRemote acts on SDP, candidate and acknowledgement frames and
         * ignores any other first byte.
         */
        const val RTC_CMD_SDP: Byte = 2
        const val RTC_CMD_CANDIDATE: Byte = 3
        const val RTC_CMD_MSG_RECEIVED: Byte = 4
        const val RTC_CMD_REJECT: Byte = 5
        const val RTC_DATA_CHANNEL_MAX_SIZE = 1024 * 16

        /**
         * Requests on mbus begin with a category byte followed by a sub-command byte from the
         * group listed under it. Sub-command values restart at 0 in each group, so a byte means
         * something only together with its category.
         */
        const val RTC_RQ_AUTH: Byte = 4
        const val RTC_RQ_AUTH_GET: Byte = 0
        const val RTC_RQ_AUTH_PSW_SHA256: Byte = 1
        const val RTC_RQ_AUTH_BEGIN: Byte = 2
        const val RTC_RQ_AUTH_CREDENTIAL: Byte = 3

        const val RTC_RQ_DESKTOP_SCREEN: Byte = 1
        const val RTC_RQ_DESKTOP_SCREEN_START: Byte = 0
        const val RTC_RQ_DESKTOP_SCREEN_STOP: Byte = 1
        const val RTC_RQ_DESKTOP_SCREEN_GET_MONITORS_INFO: Byte = 4
        const val RTC_RQ_DESKTOP_SCREEN_SWITCH_MONITOR: Byte = 5

        const val RTC_RQ_AUDIO: Byte = 2
        const val RTC_RQ_AUDIO_GET_FORMAT: Byte = 0
        const val RTC_RQ_AUDIO_START: Byte = 1
        const val RTC_RQ_AUDIO_STOP: Byte = 2
        const val RTC_RQ_AUDIO_GET_VOLUME: Byte = 3
        const val RTC_RQ_AUDIO_SET_VOLUME: Byte = 4
        const val RTC_RQ_AUDIO_START_ADPCM: Byte = 5
        const val RTC_RQ_AUDIO_START_OPUS: Byte = 6
        const val RTC_RQ_AUDIO_MICROPHONE_GET_FORMAT: Byte = 7
        const val RTC_RQ_AUDIO_MICROPHONE_START: Byte = 8
        const val RTC_RQ_AUDIO_MICROPHONE_STOP: Byte = 9

        const val RTC_RQ_CAMERA: Byte = 3
        const val RTC_RQ_CAMERA_START: Byte = 0
        const val RTC_RQ_CAMERA_STOP: Byte = 1
        const val RTC_RQ_CAMERA_ADD: Byte = 2
        const val RTC_RQ_CAMERA_REMOVE: Byte = 3
        const val RTC_RQ_CAMERA_LIST: Byte = 4
        const val RTC_RQ_CAMERA_STREAM: Byte = 5

        const val RTC_RQ_DEVICE: Byte = 0
        const val RTC_RQ_DEVICES_MOUSE: Byte = 0
        const val RTC_RQ_DEVICES_CURSOR_POS: Byte = 2
        const val RTC_RQ_DEVICES_CURSOR_POS_V2: Byte = 12
        const val RTC_RQ_DEVICES_KEYBOARD: Byte = 1
        const val RTC_RQ_DEVICES_DINPUT_GAMEPAD: Byte = 4
        const val RTC_RQ_DEVICES_X360_CONTROLLER: Byte = 3
        const val RTC_RQ_DEVICES_DSU_CONTROLLER: Byte = 8
        const val RTC_RQ_DEVICES_MANAGEMENT: Byte = 5
        const val RTC_RQ_DEVICES_PAST_TEXT: Byte = 6
        const val RTC_RQ_DEVICES_MULTI_TOUCH: Byte = 7
        const val RTC_RQ_DEVICES_CONSUMER: Byte = 9
        const val RTC_RQ_DEVICES_DISPLAY: Byte = 10
        const val RTC_RQ_DEVICES_STYLUS: Byte = 11

        const val RTC_RQ_PROJECT: Byte = 5
        const val RTC_RQ_PROJECT_LAUNCH: Byte = 0
        const val RTC_RQ_PROJECT_CMD: Byte = 1
        const val RTC_RQ_PROJECT_STOP: Byte = 2

        const val RTC_RQ_FILE: Byte = 6

        const val RTC_RQ_CTL_TYPE_FULL: Byte = 0
        const val RTC_RQ_CTL_TYPE_WATCH: Byte = 1
        const val RTC_RQ_CTL_TYPE_CALL: Byte = 2
        const val RTC_RQ_CTL_TYPE_NONE: Byte = 3

        const val RTC_RQ_API: Byte = 8
        const val RTC_RQ_API_SHELLEXECUTE: Byte = 0

        const val RTC_RQ_GAMES: Byte = 7
        const val RTC_RQ_GAMES_ALL: Byte = 0
        const val RTC_RQ_GAMES_LAUNCH: Byte = 1

        /**
         * Responses carry their category in byte 0. Only RTC_RP_AUTH is decoded in this class; any
         * other first byte, stream categories included, goes unchanged to the DataChannelEvent
         * listeners.
         */
        const val RTC_RP_AUTH: Byte = 9
        const val RTC_RP_AUTH_RESULT: Byte = 0
        /**
         * Result codes are read from byte 2 of an RTC_RP_AUTH_RESULT message. The value 3 has no
         * name here, so it lands in the logging else branch.
         */
        const val RTC_RP_AUTH_RESULT_WAITING: Byte = 0
        const val RTC_RP_AUTH_RESULT_SUCCESS: Byte = 1
        const val RTC_RP_AUTH_RESULT_FAILED: Byte = 2
        const val RTC_RP_AUTH_RESULT_REJECTED: Byte = 4
        const val RTC_RP_AUTH_RESULT_WRONG_PSW: Byte = 5
        const val RTC_RP_AUTH_RESULT_WRONG_CREDENTIAL: Byte = 6
        const val RTC_RP_AUTH_RESULT_EXPIRED_CREDENTIAL: Byte = 7
        const val RTC_RP_AUTH_RESULT_CREDENTIAL_NOT_ALLOW: Byte = 8
        const val RTC_RP_AUTH_METHOD: Byte = 1
        /**
         * Method codes fill byte 2 onward of an RTC_RP_AUTH_METHOD message, and one message may
         * list several of them.
         */
        const val RTC_RP_AUTH_METHOD_PSW: Byte = 0
        const val RTC_RP_AUTH_METHOD_CREDENTIAL: Byte = 1
        const val RTC_RP_AUTH_METHOD_NOTIFY: Byte = 2

        const val RTC_RP_DESKTOP_STATUS: Byte = 1
        const val RTC_RP_DESKTOP_STATUS_START_SUCCESS: Byte = 0
        const val RTC_RP_DESKTOP_STATUS_ALREADY_LAUNCHED: Byte = 1
        const val RTC_RP_DESKTOP_STATUS_START_FAILED: Byte = 2
        const val RTC_RP_DESKTOP_STATUS_STOPPED: Byte = 3
        const val RTC_RP_DESKTOP_STATUS_MONITORS_INFO: Byte = 5
        const val RTC_RP_DESKTOP_STATUS_SWITCH_MONITOR_SUCCESS: Byte = 6
        const val RTC_RP_DESKTOP_STATUS_SWITCH_MONITOR_FAILED: Byte = 7

        const val RTC_RP_AUDIO_STATUS: Byte = 2
        const val RTC_RP_AUDIO_STATUS_STREAM_FORMAT: Byte = 0
        const val RTC_RP_AUDIO_STATUS_STREAM_FORMAT_FAILED: Byte = 1
        const val RTC_RP_AUDIO_STATUS_STREAM_STOPPED: Byte = 2
        const val RTC_RP_AUDIO_STATUS_START_SUCCESS: Byte = 3
        const val RTC_RP_AUDIO_STATUS_ALREADY_LAUNCHED: Byte = 4
        const val RTC_RP_AUDIO_STATUS_STREAM_STOP_FAILED: Byte = 5
        const val RTC_RP_AUDIO_STATUS_VOLUME: Byte = 6
        const val RTC_RP_AUDIO_STATUS_MICROPHONE_STREAM_FORMAT: Byte = 7
        const val RTC_RP_AUDIO_STATUS_MICROPHONE_STREAM_FORMAT_FAILED: Byte = 8
        const val RTC_RP_AUDIO_STATUS_MICROPHONE_STREAM_STOPPED: Byte = 9
        const val RTC_RP_AUDIO_STATUS_MICROPHONE_STREAM_STOP_FAILED: Byte = 10
        const val RTC_RP_AUDIO_STATUS_MICROPHONE_START_SUCCESS: Byte = 11
        const val RTC_RP_AUDIO_STATUS_MICROPHONE_ALREADY_LAUNCHED: Byte = 12
        const val RTC_RP_AUDIO_STATUS_MICROPHONE_NOT_FOUND: Byte = 13
        const val RTC_RP_AUDIO_STATUS_MICROPHONE_ACCESS_DENIED: Byte = 14

        const val RTC_RP_CAMERA_STATUS: Byte = 3
        const val RTC_RP_CAMERA_STATUS_START_SUCCESS: Byte = 0
        const val RTC_RP_CAMERA_STATUS_ALREADY_LAUNCHED: Byte = 1
        const val RTC_RP_CAMERA_STATUS_START_FAILED: Byte = 2
        const val RTC_RP_CAMERA_STATUS_STOPPED: Byte = 3
        const val RTC_RP_CAMERA_STATUS_NOT_FOUND: Byte = 4
        const val RTC_RP_CAMERA_STATUS_ADD_SUCCESS: Byte = 5
        const val RTC_RP_CAMERA_STATUS_ADD_NAME_LEN_ERROR: Byte = 6
        const val RTC_RP_CAMERA_STATUS_ADD_ERROR: Byte = 7
        const val RTC_RP_CAMERA_STATUS_LIST: Byte = 8
        const val RTC_RP_CAMERA_STATUS_START_STREAM: Byte = 9
        const val RTC_RP_CAMERA_STATUS_STOP_STREAM: Byte = 10

        const val RTC_RP_DEVICE_STATUS: Byte = 4
        const val RTC_RP_DEVICE_STATUS_APPLY_RESULT: Byte = 0
        const val RTC_RP_DEVICE_STATUS_FB_XBOX360_MOTOR: Byte = 1
        const val RTC_RP_DEVICE_STATUS_PLUGGED_IN_DEVICES: Byte = 2
        const val RTC_RP_DEVICE_STATUS_PROFILE: Byte = 3
        const val RTC_RP_DEVICE_STATUS_PROFILE_UPDATE: Byte = 4
        const val RTC_RP_DEVICE_STATUS_DISPLAY_ADD_FAILED: Byte = 6
        const val RTC_RP_DEVICE_STATUS_DISPLAY_ADD_SUCCESS: Byte = 5
        const val RTC_RP_DEVICE_STATUS_DISPLAY_REMOVE_SUCCESS: Byte = 7
        const val RTC_RP_DEVICE_STATUS_DISPLAY_REMOVE_FAILED: Byte = 8
        const val RTC_RP_DEVICE_STATUS_DISPLAY_REMOVE_DRIVER_SUCCESS: Byte = 9
        const val RTC_RP_DEVICE_STATUS_DISPLAY_REMOVE_DRIVER_FAILED: Byte = 10
        const val RTC_RP_DEVICE_STATUS_DISPLAY_CHANGED: Byte = 11

        const val RTC_RP_PROJECT_STATUS: Byte = 10
        const val RTC_RP_PROJECT_STATUS_LAUNCH_SUCCESS: Byte = 0
        const val RTC_RP_PROJECT_STATUS_LAUNCH_FAILED: Byte = 1
        const val RTC_RP_PROJECT_STATUS_FUNCTION_SET_SUCCESS: Byte = 2
        const val RTC_RP_PROJECT_STATUS_STOPPED: Byte = 3
        const val RTC_RP_PROJECT_PIC_NOT_FOUND: Byte = 4
        const val RTC_RP_PROJECT_APPLY_AUDIO_STREAM_SUCCESS: Byte = 5

        const val RTC_RP_CURSOR_STATUS: Byte = 7
        const val RTC_RP_CURSOR_STATUS_V2: Byte = 13

        const val RTC_RP_FILE: Byte = 11

        /**
         * The hex literals are 17 and 16, so these categories do not share a value with the
         * decimal response categories above.
         */
        const val RTC_RP_API: Byte = 0x11
        const val RTC_RP_API_SHELLEXECUTE: Byte = 0

        const val RTC_RP_GAMES: Byte = 0x10
        const val RTC_RP_GAMES_ALL_DATA_STREAM: Byte = 0
        const val RTC_RP_GAMES_ALL_DATA_ERROR: Byte = 1
        const val RTC_RP_GAMES_LAUNCH_GAME: Byte = 2

        const val RTC_RP_DESKTOP_STREAM: Byte = 5

        const val RTC_RP_AUDIO_STREAM: Byte = 0x6
        const val RTC_RP_AUDIO_STREAM_ADPCM: Byte = 12
        const val RTC_RP_AUDIO_STREAM_OPUS: Byte = 14
        const val RTC_RP_AUDIO_STREAM_MICROPHONE: Byte = 15

        const val RTC_RP_CAMERA_STREAM: Byte = 0x8
    }

    /**
     * Next id for outgoing signalling on the UDP path and on the JSON path to a non-vhost host.
     * Each use post-increments it, and the peer echoes it in its acknowledgement so the message
     * can leave the resend queue. The vhost JSON path sends no id.
     */
    private var localMsgId = 0

    /**
     * When false, a host that offers credential authentication is not asked for it, and the
     * password branch is tried instead. Only the signalling-server constructor with a version
     * changes it.
     */
    var isRemoteHostBond = true

    /**
     * Written from callbacks and read by the udpRtcReceive and resendLostMsg coroutines on IO
     * threads. Once it is true, both loops stop at their next check.
     */
    @Volatile
    var needQuit = false
    /**
     * Set only by the UDP constructor. Whenever it is non-null, the SDP and candidate observers
     * and resendLostMsg choose the UDP framing ahead of either WebSocket form.
     */
    var udp: NetworkUDP? = null
    /**
     * Stays 0 unless the server sends a hostID in the server-only constructor. isConnectToVhost
     * treats any nonzero value as a vhost connection, which changes the JSON sent and what happens
     * when mbus opens.
     */
    private var sourceHostID: Int = 0
    /**
     * Ids of UDP signalling frames already applied. A repeated id is acknowledged again but not
     * applied, so a host that resends after a lost acknowledgement does not set the same
     * description or candidate twice.
     */
    private var receivedRtcCmdList = ArrayList<Int>()
    /**
     * Holds messages sent but not yet acknowledged; the UDP frames are stored without the 51
     * marker. resendLostMsg sends all of them again each second. Both lists are read and replaced
     * under localRtcCmdListLock, and an acknowledgement swaps in a new list instead of editing the
     * old one.
     */
    var localRtcWSCmdList = ArrayList<JSONObject>()
    var localRtcUdpCmdList = ArrayList<ByteArray>()
    private val localRtcCmdListLock = Any()

    private val dataChannelEventListLock = Any()
    /**
     * Listeners for mbus traffic. Add and remove replace the list with a copy, and dispatch
     * iterates it under dataChannelEventListLock.
     */
    private var dataChannelEventList = ArrayList<DataChannelEvent>()

    /**
     * Handles for the background loops started by the constructors; each loop ends by itself once
     * isConnected or needQuit is true.
     */
    private var udpRtcReceiveJob: Job? = null
    private var resendLostMsgJob: Job? = null

    /**
     * Decodes mbus traffic. Authentication replies are handled here and update isAuthenticated,
     * hostVersionCode and the reported state. Every other binary message is copied into one reused
     * buffer and handed to each listener. The state callback starts the handshake when the channel
     * opens and reports a disconnect once.
     */
    private val dataChannelObserver = object : DataChannel.Observer {
        // Reused for every message and replaced only when a larger message arrives, so it grows to
        // the biggest message seen. Listeners receive this same object, so its contents are
        // overwritten by the next message and must be copied if kept.
        private var dataBuf = ByteBuffer.allocate(100)
        // Set once, so a CLOSING state followed by CLOSED notifies listeners only one time.
        private var disconnectNotified = false

        override fun onMessage(buffer: DataChannel.Buffer?) {
            if (buffer == null) {
                return
            }

            // Text messages are dropped without any action.
            if (buffer.binary) {
                // Example: at capacity 100, a 250-byte message allocates a 250-byte buffer, and a
                // later 80-byte message reuses that buffer.
                if (buffer.data.remaining() > dataBuf.capacity()) {
                    dataBuf = ByteBuffer.allocate(buffer.data.remaining())
                }

                // The copy below writes through the backing array. The limit set afterwards marks
                // the message end, so remaining() equals the message length from position 0.
                dataBuf.rewind()

                val remaining = buffer.data.remaining()
                buffer.data.get(dataBuf.array(), 0, remaining)
                dataBuf.limit(remaining)

                // Auth frames are laid out as category, sub-type, then either a result code or a
                // list of methods.
                if (dataBuf.get(0) == RTC_RP_AUTH) {
                    when (dataBuf.get(1)) {
                        RTC_RP_AUTH_RESULT -> {
                            when (dataBuf.get(2)) {
                                RTC_RP_AUTH_RESULT_SUCCESS -> {
                                    isAuthenticated = true
                                    // Seven bytes is the minimum for a version code in bytes 3 to
                                    // 6. Shorter success replies leave hostVersionCode unchanged,
                                    // so host* checks that fall back to it keep their earlier
                                    // answer.
                                    if (dataBuf.remaining() >= 7) {
                                        hostVersionCode = ByteArrayEx.byteArrayToUInt(dataBuf.array(), 3).toInt()
                                    }
                                    connectionEvent.onStatusChanged(
                                        context = context,
                                        status = ConnectState.Authenticated,
                                    )
                                }

                                RTC_RP_AUTH_RESULT_FAILED -> {
                                    isAuthenticated = false
                                    connectionEvent.onStatusChanged(
                                        context = context,
                                        status = ConnectState.Failed,
                                    )
                                }

                                RTC_RP_AUTH_RESULT_WAITING -> {
                                    isAuthenticated = false
                                    connectionEvent.onStatusChanged(
                                        context = context,
                                        status = ConnectState.WaitForConfirm,
                                    )
                                }

                                RTC_RP_AUTH_RESULT_REJECTED -> {
                                    isAuthenticated = false
                                    connectionEvent.onStatusChanged(
                                        context = context, status = ConnectState.Rejected
                                    )
                                }

                                RTC_RP_AUTH_RESULT_WRONG_PSW -> {
                                    isAuthenticated = false
                                    connectionEvent.onStatusChanged(
                                        context = context, status = ConnectState.WrongPsw
                                    )
                                }

                                RTC_RP_AUTH_RESULT_WRONG_CREDENTIAL -> {
                                    isAuthenticated = false
                                    connectionEvent.onStatusChanged(
                                        context = context, status = ConnectState.WrongCredential
                                    )
                                }

                                RTC_RP_AUTH_RESULT_EXPIRED_CREDENTIAL -> {
                                    isAuthenticated = false
                                    connectionEvent.onStatusChanged(
                                        context = context, status = ConnectState.CredentialExpired
                                    )
                                }

                                RTC_RP_AUTH_RESULT_CREDENTIAL_NOT_ALLOW -> {
                                    isAuthenticated = false
                                    connectionEvent.onStatusChanged(
                                        context = context, status = ConnectState.CredentialNotAllow
                                    )
                                }

                                else -> {
                                    Log.e("s", "unexpected rtc auth result")
                                }
                            }
                        }

                        RTC_RP_AUTH_METHOD -> {
                            // The method list runs from offset 2 to the end. Example: the frame
                            // [9, 1, 0, 1] gives [0, 1], so credential auth is chosen when
                            // isRemoteHostBond is true; otherwise the password prompt is reported.
                            val offset = 2
                            val authMethodExRecBuf = ByteArray(dataBuf.remaining() - offset)
                            System.arraycopy(dataBuf.array(), offset, authMethodExRecBuf,
                                0, authMethodExRecBuf.size)
                            // Credential wins over password, which wins over notify; only the
                            // first matching branch runs.
                            if (authMethodExRecBuf.contains(RTC_RP_AUTH_METHOD_CREDENTIAL)
                                && isRemoteHostBond
                            ) {
                                // host support credential auth
                                isAuthenticated = false
                                connectionEvent.onStatusChanged(
                                    context = context, status = ConnectState.ApplyCredential
                                )
                                // applyCredential runs on a Default-dispatcher coroutine, not on
                                // the WebRTC thread that delivered this message.
                                CoroutineScope(Dispatchers.Default).launch {
                                    applyCredentialAuth(this@PeerConnectionClient)
                                }
                            } else if (authMethodExRecBuf.contains(RTC_RP_AUTH_METHOD_PSW)) {
                                isAuthenticated = false
                                connectionEvent.onStatusChanged(
                                    context = context, status = ConnectState.RequirePsw
                                )
                            } else if (authMethodExRecBuf.contains(RTC_RP_AUTH_METHOD_NOTIFY)) {
                                // notify auth needs no action here
                            } else {
                                Log.e("s", "unexpected rtc auth method")
                            }
                        }

                        else -> {
                            Log.e("s", "unexpected rtc cmd")
                        }
                    }
                } else {
                    // Dispatch holds the list lock, so add or remove calls from other threads wait
                    // until every listener has seen this message.
                    synchronized(dataChannelEventListLock) {
                        for (event in dataChannelEventList) {
                            event.onMessage(dataBuf)
                        }
                    }
                }
            }
        }

        override fun onBufferedAmountChange(p0: Long) {
        }

        // Called on every state change; only OPEN and the first CLOSING or CLOSED lead to action.
        override fun onStateChange() {
            Log.e("cu", "mbus onStateChange, " + mBusChannel?.state() + ", id = " + mBusChannel?.id())
            if (mBusChannel?.state() == DataChannel.State.OPEN) {
                // Set before the handshake, which ends udpRtcReceive and resendLostMsg at their
                // next checks.
                isConnected = true

                // A host new enough for authentication is sent the begin request. A vhost
                // connection counts as authenticated with no handshake. Any other host is reported
                // as needing an upgrade, and isAuthenticated stays false.
                if (hostNeedAuth()) {
                    connectionEvent.onStatusChanged(context, ConnectState.Connected)
                    // The begin frame holds RTC_RQ_AUTH, RTC_RQ_AUTH_BEGIN, a zero byte and the
                    // name length in bytes 3 to 6; the encoded device name is appended after it.
                    val authRQCmd = ByteArray(7)
                    authRQCmd[0] = RTC_RQ_AUTH
                    authRQCmd[1] = RTC_RQ_AUTH_BEGIN
                    authRQCmd[2] = 0
                    // Uses the name saved under mydevice_name, or the device model when none is
                    // saved.
                    val myDeviceNameCollection = HelperClass.getUTF16LEBytes(
                        PreferenceManager.getDefaultSharedPreferences(context).getString("mydevice_name", Build.MODEL)
                    )
                    HelperClass.intToByteArray(myDeviceNameCollection.size, authRQCmd, 3)
                    sendToMBusChannel(authRQCmd + myDeviceNameCollection)
                    // Authenticating is reported right after the send; the host's reply later
                    // moves the state through the auth branches of onMessage.
                    connectionEvent.onStatusChanged(context, ConnectState.Authenticating)
                } else if (isConnectToVhost()) {
                    isAuthenticated = true
                    connectionEvent.onStatusChanged(context, ConnectState.Authenticated)
                } else {
                    connectionEvent.onStatusChanged(context, ConnectState.NeedUpgradeHost)
                }
            } else if (!disconnectNotified && (mBusChannel?.state() == DataChannel.State.CLOSING
                || mBusChannel?.state() == DataChannel.State.CLOSED)
            ) {
                // isConnected is cleared before listeners are told, so a listener that checks it
                // during onDisconnected sees false.
                disconnectNotified = true
                isConnected = false
                notifyDataChannelDisconnected()
            }
        }
    }
    /**
     * Filled by initRtc from the app's configured ICE server list; each initRtc call appends to
     * it.
     */
    private val iceServers = ArrayList<PeerConnection.IceServer>()
    /**
     * Both stay null until initRtc runs. Until then the send methods do nothing, and the length
     * overload of sendToMBusChannel returns null.
     */
    private var peerConnection: PeerConnection? = null
    private var mBusChannel: DataChannel? = null
    /**
     * A single thread, so sendToMBusChannelAsync calls go out in the order they were made; close()
     * closes it.
     */
    private val executor = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Set by the auth-reply handling and by the vhost shortcut when mbus opens. The JvmName on the
     * function below keeps that function from clashing on the JVM with this property's generated
     * isAuthenticated getter.
     */
    var isAuthenticated = false
    /**
     * True from mbus OPEN until CLOSING or CLOSED; the signalling loops use it as their stop
     * signal.
     */
    var isConnected = false

    /** [isAuthenticated] called as a function, as the app's callers do. */
    @JvmName("authenticated")
    fun isAuthenticated() = isAuthenticated
    /**
     * Set only by the two signalling-server constructors and null on the UDP path, where
     * webSocketSend sends nothing.
     */
    private var webSocket: WebSocket? = null
    /**
     * Written only by the signalling-server constructors and added to every JSON message by
     * webSocketSend.
     */
    private var targetHostId = ""

    /**
     * Receives WebRTC connection events. Only ICE connection changes and new local candidates lead
     * to action; the other callbacks only log.
     */
    private val pcObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(p0: PeerConnection.SignalingState?) {
            Log.e("ds", "onSignalingChange, $p0")
        }

        override fun onIceConnectionChange(iceCS: PeerConnection.IceConnectionState?) {
            Log.e("ds", "onIceConnectionChange, $iceCS")
            // Handled on a Default-dispatcher coroutine, so this callback returns at once.
            CoroutineScope(Dispatchers.Default).launch {
                handleIceConnectionChange(iceCS, this@PeerConnectionClient)
            }
        }

        override fun onIceConnectionReceivingChange(p0: Boolean) {
            Log.e("ds", "onIceConnectionReceivingChange, $p0")
        }

        override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {
            Log.e("ds", "onIceGatheringChange, $p0")
        }

        override fun onIceCandidate(iceCandidate: IceCandidate?) {
            Log.e("ds", "onIceCandidate, $iceCandidate")
            // A null candidate is ignored.
            iceCandidate?.let { candidate ->
                if (udp != null) {
                    // UDP frame: command, 4-byte id, 4-byte sdpMLineIndex, 4-byte sdpMid length,
                    // sdpMid, 4-byte candidate length, candidate. Example: sdpMid "0" with a
                    // 60-byte candidate gives 1+4+4+4+1+4+60 = 78 bytes, with the candidate length
                    // at offset 14 and its text at 18.
                    val sdpMidByteArray = candidate.sdpMid.toByteArray(charset("US-ASCII"))
                    val candidateByteArray = candidate.sdp.toByteArray(charset("US-ASCII"))
                    val byteArray = ByteArray(
                        1 + 4 + 4 + 4 + sdpMidByteArray.size + 4 + candidateByteArray.size
                    )
                    byteArray[0] = RTC_CMD_CANDIDATE
                    HelperClass.intToByteArray(localMsgId++, byteArray, 1)
                    HelperClass.intToByteArray(candidate.sdpMLineIndex, byteArray, 5)
                    HelperClass.intToByteArray(sdpMidByteArray.size, byteArray, 9)
                    System.arraycopy(
                        sdpMidByteArray, 0,
                        byteArray, 13, sdpMidByteArray.size
                    )
                    HelperClass.intToByteArray(candidateByteArray.size, byteArray, 13 + sdpMidByteArray.size)
                    System.arraycopy(
                        candidateByteArray, 0,
                        byteArray, 13 + 4 + sdpMidByteArray.size, candidateByteArray.size
                    )

                    // 51 marks an RTC message on the UDP channel
                    udp?.send(byteArrayOf(51) + byteArray)
                    Log.e("ds", "onIceCandidate send CLIENT_RTC")

                    // Queued without the 51 marker. resendLostMsg prepends it again, and the
                    // acknowledgement handling reads the id at offset 1 of these stored bytes.
                    synchronized(localRtcCmdListLock) {
                        localRtcUdpCmdList.add(byteArray)
                    }
                } else if (isConnectToVhost()) {
                    // The vhost path sends the candidate without an id and does not queue it, so
                    // it goes out only once.
                    val candidateJson = JSONObject()
                    candidateJson.put("sdpMLineIndex", candidate.sdpMLineIndex)
                    candidateJson.put("sdpMid", candidate.sdpMid)
                    candidateJson.put("candidate", candidate.sdp)
                    webSocketSend(candidateJson)
                } else {
                    // Other hosts reached through the server get an rtcMsgId, and the message
                    // stays queued until a receivedMsg reply with that id arrives.
                    val sdpCandidateObj = JSONObject()
                    sdpCandidateObj.put("rtcMsgId", localMsgId++)
                    sdpCandidateObj.put("sdpMLineIndex", candidate.sdpMLineIndex)
                    sdpCandidateObj.put("sdpMid", candidate.sdpMid)
                    sdpCandidateObj.put("candidate", candidate.sdp)
                    webSocketSend(sdpCandidateObj)

                    synchronized(localRtcCmdListLock) {
                        localRtcWSCmdList.add(sdpCandidateObj)
                    }
                }
            }
        }

        override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {
            Log.e("ds", "onIceCandidatesRemoved, $p0")
        }

        override fun onAddStream(p0: MediaStream?) {
            Log.e("ds", "onAddStream, $p0")
        }

        override fun onRemoveStream(p0: MediaStream?) {
            Log.e("ds", "onRemoveStream, $p0")
        }

        override fun onDataChannel(p0: DataChannel?) {
            Log.e("ds", "onDataChannel, " + p0?.label())
        }

        override fun onRenegotiationNeeded() {
            Log.e("ds", "onRenegotiationNeeded")
        }

        override fun onAddTrack(p0: RtpReceiver?, p1: Array<out MediaStream>?) {
            Log.e("ds", "onAddTrack, $p0, $p1")
        }
    }

    /**
     * Used both to create the offer and to set the local and remote descriptions. Only
     * onCreateSuccess acts: it sends the offer over the same transport choice the candidates use.
     */
    private val sdpObserver = object : SdpObserver {
        override fun onCreateSuccess(p0: SessionDescription?) {
            p0?.let {
                // The new description is set locally with this same observer, whose onSetSuccess
                // and onSetFailure only log the result.
                peerConnection?.setLocalDescription(this, it)

                if (udp != null) {

                    // UDP frame: command, 4-byte id, 1-byte type ordinal, 4-byte length, then the
                    // SDP. Example: a 500-byte SDP yields 1+4+1+4+500 = 510 bytes. The receiver
                    // maps the ordinal back through SessionDescription.Type.entries, so both sides
                    // depend on the same enum order.
                    val sdpByteArray = it.description.toByteArray(charset("US-ASCII"))
                    val byteArray = ByteArray(1 + 4 + 1 + 4 + sdpByteArray.size)
                    byteArray[0] = RTC_CMD_SDP
                    HelperClass.intToByteArray(localMsgId++, byteArray, 1)
                    byteArray[5] = it.type.ordinal.toByte()
                    HelperClass.intToByteArray(sdpByteArray.size, byteArray, 6)
                    System.arraycopy(
                        sdpByteArray, 0, byteArray, 10, sdpByteArray.size
                    )

                    udp?.send(byteArrayOf(51) + byteArray)
                    Log.e("ds", "onIceCandidate send CLIENT_RTC")

                    synchronized(localRtcCmdListLock) {
                        localRtcUdpCmdList.add(byteArray)
                    }
                } else if (isConnectToVhost()) {
                    val offerJson = JSONObject()
                    offerJson.put("sdp", it.description)
                    // Written as offer because initRtc only ever calls createOffer.
                    offerJson.put("type", "offer")
                    webSocketSend(offerJson)
                } else {
                    val offerJson = JSONObject()
                    offerJson.put("rtcMsgId", localMsgId++)
                    offerJson.put("type", "offer")
                    offerJson.put("sdp", it.description)
                    webSocketSend(offerJson)

                    synchronized(localRtcCmdListLock) {
                        localRtcWSCmdList.add(offerJson)
                    }
                }
            }
        }

        override fun onSetSuccess() {
            Log.e("ds", "onSetSuccess")
        }

        override fun onCreateFailure(p0: String?) {
            Log.e("ds", "onCreateFailure")
        }

        override fun onSetFailure(p0: String?) {
            Log.e("ds", "onSetFailure")
        }
    }

    /**
     * Dotted version string of the host, set only by the signalling-server constructor with a
     * version. When it is non-null it decides every host* check and hostVersionCode is ignored.
     */
    var hostVersion: String? = null
        private set
    /**
     * Numeric version used when hostVersion is null. The constructors set it, and an auth success
     * reply of at least seven bytes overwrites it.
     */
    var hostVersionCode: Int? = null
    fun hostSupportFileExplorer(): Boolean {
        Log.e("ds", "hostSupportFileExplorer, $hostVersion, $hostVersionCode")
        // hostVersion is compared part by part as numbers, and hostVersionCode is
        // consulted only when hostVersion is null. A null for both means the feature is off. The
        // same rule holds for every host* check below.
        return hostVersion?.let {
            // True from 7.3.4 upward, for example "7.3.10"; with only a code, from 12 upward.
            versionNewerThan(hostVersion!!, "7.3.3")
        } ?: let {
            hostVersionCode != null && hostVersionCode!! > 11
        }
    }

    /**
     * Decides, when mbus opens, whether the begin-auth request is sent. It is true for versions
     * newer than 7.3.3 or, with no version string, for codes of 8 or more.
     */
    fun hostNeedAuth(): Boolean {
        Log.e("ds", "hostNeedAuth $hostVersion, $hostVersionCode")
        return hostVersion?.let {
            versionNewerThan(hostVersion!!, "7.3.3")
        } ?: let {
            hostVersionCode != null && hostVersionCode!! > 7
        }
    }

    /**
     * Needs a version above 7.5.16 or a code of 30 or more.
     */
    fun hostSupportNewGameCenter(): Boolean {
        return hostVersion?.let {
            versionNewerThan(hostVersion!!, "7.5.16")
        } ?: let {
            hostVersionCode != null && hostVersionCode!! > 29
        }
    }

    /**
     * Needs a version above 7.4.4 or a code of 12 or more; the audio and volume checks below use
     * the same thresholds.
     */
    fun hostCanProjectInRTC(): Boolean {
        return hostVersion?.let {
            versionNewerThan(hostVersion!!, "7.4.4")
        } ?: let {
            //olders for codes are not able to project in rtc
            hostVersionCode != null && hostVersionCode!! > 11
        }
    }

    fun hostCanTransferAudioInRTC(): Boolean {
        return hostVersion?.let {
            versionNewerThan(hostVersion!!, "7.4.4")
        } ?: let {
            //olders for codes are not able to transfer audio in rtc
            hostVersionCode != null && hostVersionCode!! > 11
        }
    }

    /**
     * Needs a version above 7.5.2 or a code of 16 or more.
     */
    fun hostSupportSetCursorPosV2(): Boolean {
        return hostVersion?.let {
            versionNewerThan(hostVersion!!, "7.5.2")
        } ?: let {
            // older for codes is not able to set cursor position v2
            hostVersionCode != null && hostVersionCode!! > 15
        }
    }

    fun hostCanAccessVolumeInRTC(): Boolean {
        return hostVersion?.let {
            versionNewerThan(hostVersion!!, "7.4.4")
        } ?: let {
            //olders for codes are not able to access volume in rtc
            hostVersionCode != null && hostVersionCode!! > 11
        }
    }

    /**
     * Needs a version above 7.4.5 or a code of 13 or more.
     */
    fun hostCanProjectMultiAudioStream(): Boolean {
        return hostVersion?.let {
            versionNewerThan(hostVersion!!, "7.4.5")
        } ?: let {
            // older for codes is not able to project multi audio stream
            hostVersionCode != null && hostVersionCode!! > 12
        }
    }

    fun hostCanHandleOPUS(): Boolean {
        val hostCanHandle = hostVersion?.let {
            versionNewerThan(hostVersion!!, "7.5.8")
        } ?: let {
            // older for codes is not able to handle OPUS
            hostVersionCode != null && hostVersionCode!! > 21
        }
        // Vhost connections report OPUS support whatever the version says.
        return hostCanHandle || isConnectToVhost()
    }

    /**
     * Compares the dot-separated parts as numbers, left to right, and returns true only when
     * version is strictly newer. Each part keeps its leading digits, and a part without any counts
     * as 0, as does a missing trailing part. Examples: "7.3.10" against "7.3.3" stops at 10 > 3
     * and is true; "7.4" against "7.4.0" is equal, so false; "7.5.0-beta" reads as 7.5.0.
     */
    private fun versionNewerThan(version: String, base: String): Boolean {
        val a = version.split(".").map { it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 }
        val b = base.split(".").map { it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /**
     * Needs a version above 7.5.12 or a code of 26 or more.
     */
    fun hostCanGetGamesDataInRtc(): Boolean {
        return hostVersion?.let {
            versionNewerThan(hostVersion!!, "7.5.12")
        } ?: let {
            // older for codes is not able to get games data in rtc
            hostVersionCode != null && hostVersionCode!! > 25
        }
    }

    /**
     * Needs a version above 7.5.0 or a code of 14 or more.
     */
    fun hostCanEncodeADPCM(): Boolean {
        return hostVersion?.let {
            versionNewerThan(hostVersion!!, "7.5.0")
        } ?: let {
            // older for codes is not able to encode ADPCM
            hostVersionCode != null && hostVersionCode!! > 13
        }
    }

    /**
     * UDP constructor, where the version code is known up front. udp is assigned before initRtc,
     * so the asynchronous offer callback already sees it and uses UDP framing. A throw inside
     * initRtc is printed and swallowed, which leaves the peer connection null.
     */
    constructor(
        context: Context,
        connectionEvent: ConnectionEvent,
        udp: NetworkUDP?,
        versionCode: Int?
    ) : this(context, connectionEvent) {

        this.hostVersionCode = versionCode
        this.udp = udp

        try {
            initRtc()
        } catch (th: Throwable) {
            th.printStackTrace()
        }

        // Listens for the host's SDP, candidates and acknowledgements until mbus opens or the
        // client quits.
        udpRtcReceiveJob = CoroutineScope(Dispatchers.IO).launch {
            udpRtcReceive()
        }

        // Resends the queued UDP frames once a second, for about ten seconds at most.
        resendLostMsgJob = CoroutineScope(Dispatchers.IO).launch {
            resendLostMsg()
        }
    }

    /**
     * Signalling-server constructor for a host whose version is known. The peer connection is
     * built only once the WebSocket opens. Incoming text is matched in order against rejected, a
     * receivedMsg acknowledgement, an answer SDP and then an ICE candidate; other messages are
     * ignored.
     */
    constructor(
        context: Context, connectionEvent: ConnectionEvent, severUrl: String, targetID: String,
        version: String?, versionCode: Int?, isRemoteHostBond: Boolean = true
    ) : this(context, connectionEvent) {
        this.isRemoteHostBond = isRemoteHostBond
        this.hostVersion = version
        this.hostVersionCode = versionCode
        targetHostId = targetID
        val wsclient = OkHttpClient.Builder().build()
        webSocket = wsclient.newWebSocket(Request.Builder().url(severUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                Log.e("ds", "websocket server connected, connecting to target pc")
                try {
                    initRtc()
                } catch (th: Throwable) {
                    th.printStackTrace()
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                super.onMessage(webSocket, bytes)
                Log.e("ds", "bin onMessage")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                super.onMessage(webSocket, text)
                try {
                    val message = JSONObject(text)
                    Log.e("ds", "text onMessage $text, $message, ${message.has("rejected")} ")

                    if (message.has("rejected")) {
                        // needQuit stops the resend loop; the peer connection stays open until
                        // close() is called.
                        needQuit = true
                        connectionEvent.onStatusChanged(context, ConnectState.RejectRemote)
                    } else if (message.has("receivedMsg")) {

                        // Queued messages are dropped from the head while their rtcMsgId equals
                        // the acknowledged id, and the rest are stored as a new list. Example: ids
                        // [3, 4] with receivedMsg 3 leave [4].
                        synchronized(localRtcCmdListLock) {
                            val id = message.getInt("receivedMsg")
                            val left = localRtcWSCmdList.dropWhile {
                                Log.e("rtc", "dropWhile ${it.getInt("rtcMsgId")}, $id")
                                it.getInt("rtcMsgId") == id
                            }
                            localRtcWSCmdList = ArrayList(left)
                            Log.e("rtc", "RTC_CMD_MSG_RECEIVED left ${localRtcWSCmdList.size}")
                        }
                    } else if (message.has("type")) {
                        // Only answers are applied; any other type, or a message without sdp, is
                        // ignored.
                        if (message.getString("type") == "answer" && message.has("sdp")) {
                            val answerSdp = SessionDescription(
                                SessionDescription.Type.ANSWER, message.getString("sdp")
                            )
                            peerConnection?.setRemoteDescription(sdpObserver, answerSdp)
                        }
                    } else if (message.has("sdpMid") && message.has("sdpMLineIndex") && message.has(
                            "candidate"
                        )
                    ) {
                        val candidate = IceCandidate(
                            message.getString("sdpMid"),
                            message.getInt("sdpMLineIndex"),
                            message.getString("candidate")
                        )
                        peerConnection?.addIceCandidate(candidate)
                    }

                } catch (jsonParseException: JSONException) {
                    jsonParseException.printStackTrace()
                    throw IOException("parse json failed")
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                Log.e("ds", "websocket onclose")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                Log.e("ds", "websocket onFailure, ${t.localizedMessage}, $response")
            }

        })

        // Starts at once, even before the socket opens. It takes the WebSocket branch because udp
        // is null here and gives up after five minutes.
        resendLostMsgJob = CoroutineScope(Dispatchers.IO).launch {
            resendLostMsg()
        }
    }

    /**
     * Signalling-server constructor with no known version. Nothing is created until the server
     * replies with a hostID, which both marks the connection as vhost and triggers initRtc. No
     * resend loop is started, and the vhost JSON carries no message ids.
     */
    constructor(
        context: Context, connectionEvent: ConnectionEvent, severUrl: String, targetID: String
    ) : this(context, connectionEvent) {

        targetHostId = targetID
        val wsclient = OkHttpClient.Builder().build()
        webSocket = wsclient.newWebSocket(Request.Builder().url(severUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                Log.e("ds", "websocket server connected, connecting to target pc")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                super.onMessage(webSocket, bytes)
                Log.e("ds", "bin onMessage")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                super.onMessage(webSocket, text)
                try {
                    val message = JSONObject(text)
                    Log.e("ds", "text onMessage $text, $message, ${message.has("rejected")} ")

                    // Any error sets needQuit and closes the socket with code 1000. A missing
                    // target host is reported only while still unauthenticated, so an established
                    // session is not overridden; any other error reports Failed.
                    if (message.has("error")) {
                        val errCode = message.getString("error")
                        needQuit = true
                        if (errCode == "target_host_not_found") {
                            if (!isAuthenticated) {
                                connectionEvent.onStatusChanged(context, ConnectState.TargetHostNotFound)
                            }
                        } else {
                            connectionEvent.onStatusChanged(context, ConnectState.Failed)
                        }
                        webSocket.close(1000, "error")
                    } else if (message.has("hostID")) {
                        // A nonzero hostID makes isConnectToVhost true from here on. It is set
                        // before initRtc, so the offer and candidates use the vhost JSON form.
                        sourceHostID = message.getInt("hostID")
                        try {
                            initRtc()
                        } catch (th: Throwable) {
                            th.printStackTrace()
                        }
                    } else if (message.has("rejected")) {
                        needQuit = true
                        connectionEvent.onStatusChanged(context, ConnectState.RejectRemote)
                    } else if (message.has("type")) {
                        if (message.getString("type") == "answer" && message.has("sdp")) {
                            val answerSdp = SessionDescription(
                                SessionDescription.Type.ANSWER, message.getString("sdp")
                            )
                            peerConnection?.setRemoteDescription(sdpObserver, answerSdp)
                        }
                    } else if (message.has("sdpMid") && message.has("sdpMLineIndex") && message.has(
                            "candidate"
                        )
                    ) {
                        val candidate = IceCandidate(
                            message.getString("sdpMid"),
                            message.getInt("sdpMLineIndex"),
                            message.getString("candidate")
                        )
                        peerConnection?.addIceCandidate(candidate)
                    }

                } catch (jsonParseException: JSONException) {
                    jsonParseException.printStackTrace()
                    throw IOException("parse json failed")
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                Log.e("ds", "websocket onclose")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                Log.e("ds", "websocket onFailure, ${t.localizedMessage}, $response")
            }

        })
    }

    /**
     * Called from a coroutine launched by the data channel observer; forwards to the client's
     * applyCredential.
     */
    private fun applyCredentialAuth(client: PeerConnectionClient) {
        client.applyCredential()
    }

    /**
     * Receives the state from pcObserver on a Default-dispatcher coroutine and forwards it to the
     * client's single-argument handleIceConnectionChange.
     */
    private fun handleIceConnectionChange(
        iceCS: PeerConnection.IceConnectionState?, client: PeerConnectionClient
    ) {
        client.handleIceConnectionChange(iceCS)
    }


    /**
     * True only after the server-only constructor receives a nonzero hostID.
     */
    fun isConnectToVhost() = sourceHostID != 0

    fun addDataChannelEvent(event: DataChannelEvent) {
        synchronized(dataChannelEventListLock) {
            // Duplicate registrations are ignored, so a listener is notified once per message. Like
            // removal, it replaces the list: a listener may register another from inside a dispatch.
            if (!dataChannelEventList.contains(event)) {
                dataChannelEventList = ArrayList(dataChannelEventList).apply { add(event) }
            }
            Log.e("ds", "addDataChannelEvent ${dataChannelEventList.size}")
        }
    }

    /**
     * Removes every registration equal to the target by building a new list, so a dispatch already
     * running keeps iterating the old list.
     */
    fun removeDataChannelEvent(targetEvent: DataChannelEvent) {
        synchronized(dataChannelEventListLock) {
            val newList = ArrayList<DataChannelEvent>()

            dataChannelEventList.forEach {
                if (it != targetEvent) {
                    newList.add(it)
                }
            }

            dataChannelEventList = newList

            Log.e("ds", "removeDataChannelEvent ${newList.size}")
        }
    }

    /**
     * Sends the first length bytes of array as one binary message. It returns the channel's send
     * result, or null when no channel exists yet, so callers can tell a missing channel from a
     * failed send.
     */
    fun sendToMBusChannel(array: ByteArray, length: Int): Boolean? {
        mBusChannel?.let {
            return it.send(
                DataChannel.Buffer(
                    ByteBuffer.wrap(array, 0, length),
                    true
                )
            )
        } ?: let {
            return null
        }
    }

    /**
     * Sends on the caller's thread and ignores the result; nothing is sent before initRtc has
     * created the channel.
     */
    fun sendToMBusChannel(array: ByteArray) {
        mBusChannel?.send(DataChannel.Buffer(ByteBuffer.wrap(array), true))
    }

    /**
     * Queues the send on the single-thread executor, so the caller does not block and several
     * async sends keep their order. The array is wrapped, not copied, when the send runs, so the
     * caller must not change it afterwards.
     */
    fun sendToMBusChannelAsync(array: ByteArray) {
        CoroutineScope(executor).launch {
            mBusChannel?.send(DataChannel.Buffer(ByteBuffer.wrap(array), true))
        }
    }

    /**
     * Reads UDP datagrams until mbus opens or the client quits. Only datagrams that start with 51
     * are handled, with the marker stripped, and receiveAsClient's return value is the end index
     * of that copy. A timeout keeps the loop running so the stop flags are checked again; any
     * other IOException ends it.
     */
    private fun udpRtcReceive() {
        val byteArray = ByteArray(1024)
        while (!isConnected && !needQuit) {
            try {
                udp?.receiveAsClient(byteArray)?.let {
                    Log.e("yyy", "udpRtcReceive ${byteArray[0]}")
                    if (byteArray[0] == 51.toByte()) {
                        onConnectMsgFromUdpRemote(byteArray.copyOfRange(1, it))
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                when (e) {
                    is SocketTimeoutException -> {
                        // keep waiting on timeout
                    }
                    else -> break
                }
            }
        }
    }

    /**
     * Parses the host's UDP signalling frames and checks each declared length against the frame
     * size before reading. SDP and candidate frames are acknowledged by id on every arrival but
     * applied only the first time. Acknowledgement frames remove this client's sent messages from
     * the resend queue.
     */
    private fun onConnectMsgFromUdpRemote(msg: ByteArray) {
        if (msg.isEmpty()) {
            return
        }
        if (msg[0] == RTC_CMD_SDP) {
            // Ten bytes is the SDP header: command, 4-byte id, type byte and 4-byte length.
            if (msg.size < 10) {
                return
            }
            val sdpTypeIndex = msg[5].toInt()
            val desStrLen = HelperClass.byteArrayToInt(msg, 6)
            // Rejects an unknown type ordinal and any length that is negative or runs past the
            // frame. Example: a 110-byte frame allows at most 100 bytes of SDP from offset 10.
            if (sdpTypeIndex !in SessionDescription.Type.entries.indices
                || desStrLen < 0 || desStrLen > msg.size - 10
            ) {
                return
            }
            // The acknowledgement is RTC_CMD_MSG_RECEIVED followed by the same 4-byte id, sent
            // with the 51 marker before the duplicate check.
            val byteArrayOut = ByteArray(5)
            byteArrayOut[0] = RTC_CMD_MSG_RECEIVED
            val msgId = HelperClass.byteArrayToInt(msg, 1)
            HelperClass.intToByteArray(msgId, byteArrayOut, 1)
            udp?.send(byteArrayOf(51) + byteArrayOut)

            if (!receivedRtcCmdList.contains(msgId)) {
                receivedRtcCmdList.add(msgId)

                val sdpT = SessionDescription.Type.entries[sdpTypeIndex]
                val descriptionByteBuffer = ByteBuffer.allocate(desStrLen)
                descriptionByteBuffer.put(msg, 10, desStrLen)
                descriptionByteBuffer.flip()
                val descriptionCollection = Charset.forName("US-ASCII").decode(descriptionByteBuffer)
                val sessionDescription = SessionDescription(sdpT, descriptionCollection.toString())
                peerConnection?.setRemoteDescription(sdpObserver, sessionDescription)
                Log.e("ds", "setRemoteDescription, $descriptionCollection")
            }
        } else if (msg[0] == RTC_CMD_CANDIDATE) {
            // Thirteen bytes reach past the sdpMid length field at offset 9.
            if (msg.size < 13) {
                return
            }
            val sdpMidStrLen = HelperClass.byteArrayToInt(msg, 9)
            // 17 is the 13-byte header plus the 4-byte candidate length that must follow sdpMid.
            // Example: a 40-byte frame allows an sdpMid of at most 23 bytes.
            if (sdpMidStrLen < 0 || sdpMidStrLen > msg.size - 17) {
                return
            }
            // Offset of the candidate length, 13 plus the sdpMid length. With sdpMid "0" it is 14
            // and the text starts at 18, matching the frames built in onIceCandidate.
            val idByteArrayOffset = 1 + 4 + 4 + 4 + sdpMidStrLen
            val candidateStrLen = HelperClass.byteArrayToInt(msg, idByteArrayOffset)
            if (candidateStrLen < 0 || candidateStrLen > msg.size - idByteArrayOffset - 4) {
                return
            }
            val byteArrayOut = ByteArray(5)
            byteArrayOut[0] = RTC_CMD_MSG_RECEIVED
            val msgId = HelperClass.byteArrayToInt(msg, 1)
            HelperClass.intToByteArray(msgId, byteArrayOut, 1)
            udp?.send(byteArrayOf(51) + byteArrayOut)

            if (!receivedRtcCmdList.contains(msgId)) {
                receivedRtcCmdList.add(msgId)

                val sdpMLineIndex = HelperClass.byteArrayToInt(msg, 5)
                val sdpMidByteBuffer = ByteBuffer.allocate(sdpMidStrLen)
                sdpMidByteBuffer.put(msg, 13, sdpMidStrLen)
                sdpMidByteBuffer.flip()
                val sdpMidCollection = Charset.forName("US-ASCII").decode(sdpMidByteBuffer)

                val candidateByteBuffer = ByteBuffer.allocate(candidateStrLen)
                candidateByteBuffer.put(msg, idByteArrayOffset + 4, candidateStrLen)
                candidateByteBuffer.flip()
                val candidateCollection = Charset.forName("US-ASCII").decode(candidateByteBuffer)

                val candidate = IceCandidate(
                    sdpMidCollection.toString(), sdpMLineIndex, candidateCollection.toString()
                )
                peerConnection?.addIceCandidate(candidate)
                Log.e("ds", "addIceCandidate, $candidate")
            }
        } else if (msg[0] == RTC_CMD_MSG_RECEIVED) {
            if (msg.size < 5) {
                return
            }
            val msgId = HelperClass.byteArrayToInt(msg, 1)

            // Queued frames are removed from the head while their id at offset 1 equals the
            // acknowledged id. With a single pending SDP, its acknowledgement empties the queue.
            synchronized(localRtcCmdListLock) {
                Log.e("rtc", "RTC_CMD_MSG_RECEIVED before ${localRtcUdpCmdList.size}")
                val left = localRtcUdpCmdList.dropWhile {
                    val cmdMsgId = HelperClass.byteArrayToInt(it, 1)
                    Log.e("rtc", "dropWhile $cmdMsgId, $msgId")
                    cmdMsgId == msgId
                }
                localRtcUdpCmdList = ArrayList(left)

                Log.e("rtc", "RTC_CMD_MSG_RECEIVED left ${localRtcUdpCmdList.size}")
            }
        }
    }

    /**
     * Resends every queued signalling message once a second. Sending comes before the stop check,
     * so each pass, including the last, repeats whatever is still unacknowledged. UDP gives up
     * after ten seconds and the WebSocket path after five minutes, each reporting Failed; the loop
     * ends quietly once mbus opens or needQuit is set.
     */
    private suspend fun resendLostMsg() {

        val beginTs = System.currentTimeMillis()
        if (udp != null) {
            while (true) {
                // The lock is held while sending, so acknowledgements wait until this pass is
                // done.
                synchronized(localRtcCmdListLock) {
                    Log.e("rtc", "resendLostMsg ${localRtcUdpCmdList.size}")
                    localRtcUdpCmdList.forEach {
                        udp?.send(byteArrayOf(51) + it)
                    }
                }
                if (isConnected || needQuit) {
                    break
                }

                // 10 × 1000 ms. The check follows each send, so the UDP path sends about eleven
                // times before giving up.
                if (System.currentTimeMillis() - beginTs > 1000 * 10) {
                    // give up resending after 10 seconds
                    Log.e("rtc", "connect failed after 10 seconds, stop resend")
                    connectionEvent.onStatusChanged(context = context, status = ConnectState.Failed)
                    break
                }
                delay(1000)
            }
        } else {
            //resend msg by web socket
            while (true) {
                synchronized(localRtcCmdListLock) {
                    Log.e("rtc", "resendLostMsg ${localRtcWSCmdList.size}")
                    localRtcWSCmdList.forEach {
                        webSocketSend(it)
                    }
                }

                if (isConnected || needQuit) {
                    break
                }

                // 1000 × 60 × 5 = 300000 ms, that is five minutes.
                if (System.currentTimeMillis() - beginTs > 1000 * 60 * 5) {
                    connectionEvent.onStatusChanged(context = context, status = ConnectState.Failed)
                    break
                }
                delay(1000)
            }
        }

        Log.e("rtc", "resendLostMsg quit ${isConnected}")
    }

    /**
     * Adds targetHostId to the passed object itself, so queued messages already carry it when
     * resent. put replaces the key, so repeated resends do not grow the message.
     */
    fun webSocketSend(json: JSONObject) {
        json.put("targetHostId", targetHostId)
        val msg = json.toString()
        webSocket?.send(msg)
    }

    /**
     * Builds the factory, the peer connection with the configured ICE servers and the ordered mbus
     * channel, then requests an offer. The channel is created and observed before createOffer, so
     * the offer includes it and no state change is missed. The offer arrives later in sdpObserver,
     * and exceptions propagate to the constructors, which print them.
     */
    @Throws(Exception::class)
    private fun initRtc() {
        val peerConnectionFactory: PeerConnectionFactory
        val initializationOptions =
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        PeerConnectionFactory.initialize(initializationOptions)
        // While tethering, the network monitor is turned off in the factory options; otherwise the
        // defaults are used.
        if (NetworkUDP.isInTethering()) {
            val options = PeerConnectionFactory.Options()
            options.disableNetworkMonitor = true
            peerConnectionFactory = PeerConnectionFactory.builder().setOptions(options)
                .createPeerConnectionFactory()
        } else {
            peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        }

        MoApplication.httpClient.iceServerList.forEach {
            val iceServerBuilder = PeerConnection.IceServer.builder(it.url)
            // Username and credential are optional per entry and are set only when present.
            it.username?.let {
                iceServerBuilder.setUsername(it)
            }
            it.credential?.let {
                iceServerBuilder.setPassword(it)
            }
            iceServers.add(iceServerBuilder.createIceServer())
        }
        val rtcConfiguration = PeerConnection.RTCConfiguration(iceServers)
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfiguration, pcObserver)
        val dataChannelInit = DataChannel.Init()
        // Ordered delivery: mbus messages arrive in the order they were sent.
        dataChannelInit.ordered = true
        mBusChannel = peerConnection?.createDataChannel("mbus", dataChannelInit)
        mBusChannel?.registerObserver(dataChannelObserver)
        peerConnection?.createOffer(sdpObserver, MediaConstraints())
    }

    fun close() {
        // needQuit is set first, so the receive and resend loops stop at their next check. After
        // that the channel, peer connection, socket and executor are closed.
        needQuit = true
        mBusChannel?.close()
        Log.e("sd", "cleanUp 1")
        peerConnection?.close()
        Log.e("sd", "cleanUp 2")
        webSocket?.close(1000, "close")
        executor.close()
    }

    /**
     * Listener for mbus traffic. onMessage gets the shared, reused buffer with position 0 and its
     * limit at the message length; onDisconnected does nothing unless overridden.
     */
    interface DataChannelEvent {
        fun onDisconnected() {}
        fun onMessage(data: ByteBuffer)
    }

    /**
     * Receives every state this client reports, whether it comes from a WebRTC callback, a
     * WebSocket callback or the resend coroutine.
     */
    interface ConnectionEvent {
        fun onStatusChanged(context: Context, status: ConnectState)
    }

    /**
     * Called at most once per observer, when mbus reaches CLOSING or CLOSED; runs each listener's
     * onDisconnected under the list lock.
     */
    internal fun notifyDataChannelDisconnected() {
        synchronized(dataChannelEventListLock) {
            dataChannelEventList.forEach {
                it.onDisconnected()
            }
        }
    }

}
