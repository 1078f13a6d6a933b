/*
 * Runs one remote desktop session: it asks the host for video and audio streams, reacts to every
 * tagged message arriving on the peer connection's data channel, and turns local touch, pen and
 * drawing input into byte commands sent back over the same channel. Video fragments pass from the
 * channel listener into a bounded queue. A dedicated thread pairs each fragment with a free
 * MediaCodec input slot that the codec callback posts, and the decoder renders onto the supplied
 * SurfaceTexture. The Compose state fields (view geometry, cursor, progress bar, monitor list,
 * snack bar text) are how this class and the UI share state. onCreate must register the listener
 * before launchScreenReceiver sends the start request, and quit performs the teardown in a fixed
 * order on a single-threaded dispatcher.
 */
package com.zenrimex.core.ui.main.rd

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager

import com.zenrimex.controls.MTouchPadGestureDetector
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.core.ui.main.DrawOnScreen
import com.zenrimex.core.ui.main.RemoteDesktopActivity
import com.zenrimex.core.ui.main.VideoTextureView
import com.zenrimex.devices.Audio
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.ByteArrayEx
import com.zenrimex.utilities.HelperClass
import com.zenrimex.utilities.MFile
import com.zenrimex.utilitytools.NaluPacketParser
import com.zenrimex.utilitytools.SimplePenInfo
import com.zenrimex.utilitytools.SimpleTouchInfo

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Date
import java.util.concurrent.LinkedBlockingDeque

import kotlin.math.pow
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DesktopViewModel : ViewModel() {
    /**
     * Set in onCreate; the channel listener and helpers read it, so any message handled before
     * onCreate would throw UninitializedPropertyAccessException. A weak reference lets the
     * activity be collected while this view model outlives it.
     */
    lateinit var contextWeakReference: WeakReference<Context>

    /**
     * Filled by the listener when the remote microphone starts, stops or is missing; the UI shows
     * it and then calls onSnackBarShown, which resets it to null so the same text can be posted
     * again later.
     */
    var snackBarMessage by mutableStateOf<String?>(null)

    fun onSnackBarShown() {
        snackBarMessage = null
    }

    /**
     * Both screenshot methods read the view's bitmap through this reference; while it is empty,
     * both return without doing anything.
     */
    private var videoTextureViewWeakReference: WeakReference<VideoTextureView> = WeakReference(null)
    fun getVideoTextureViewWeakReference() = videoTextureViewWeakReference
    fun setVideoTextureViewWeakReference(videoTextureViewWeakReference: WeakReference<VideoTextureView>) {
        this.videoTextureViewWeakReference = videoTextureViewWeakReference
    }

    // drawonscreen and eraser
    private var drawOnScreen: DrawOnScreen? = null
    fun getDrawOnScreen() = drawOnScreen
    fun setDrawOnScreen(drawOnScreen: DrawOnScreen?) {
        this.drawOnScreen = drawOnScreen
    }

    /**
     * One-shot flags that are read and cleared only when a monitor list message (tag 4, subtype
     * 11) arrives. If both are set, the latest-display switch wins and only that flag is cleared.
     */
    private var shouldSwitchToLatestDisplay = false
    fun getShouldSwitchToLatestDisplay() = shouldSwitchToLatestDisplay
    fun setShouldSwitchToLatestDisplay(shouldSwitchToLatestDisplay: Boolean) {
        this.shouldSwitchToLatestDisplay = shouldSwitchToLatestDisplay
    }
    private var shouldSwitchToPrimaryDisplay = false
    fun getShouldSwitchToPrimaryDisplay() = shouldSwitchToPrimaryDisplay
    fun setShouldSwitchToPrimaryDisplay(shouldSwitchToPrimaryDisplay: Boolean) {
        this.shouldSwitchToPrimaryDisplay = shouldSwitchToPrimaryDisplay
    }

    /**
     * setCursorData updates the cursor position, and can show the cursor again, only while this is
     * TRACKPAD.
     */
    var touchMode = mutableStateOf(TouchMode.TRACKPAD)

    enum class TouchMode {
        TRACKPAD,
        MULTITOUCH,
        PEN
    }

    /**
     * Holds a mode to return to later; restoreTouchMode applies it once and clears it, and null
     * means there is nothing to restore.
     */
    private var previousTouchMode: TouchMode? = null
    fun getPreviousTouchMode() = previousTouchMode
    fun setPreviousTouchMode(previousTouchMode: TouchMode?) {
        this.previousTouchMode = previousTouchMode
    }

    /**
     * Pinch zoom factor, kept at 1 or above by ScaleListener. Every outgoing coordinate is divided
     * by the view size times this value.
     */
    var videoViewScale by  mutableFloatStateOf(1.0f)
    /**
     * Offset and size in pixels of the fitted video inside its container; the 100 defaults apply
     * until resizeVideoView has run with real sizes.
     */
    var videoViewX by mutableFloatStateOf(0f)
    var videoViewY by mutableFloatStateOf(0f)
    var videoViewWidth by mutableFloatStateOf(100f)
    var videoViewHeight by mutableFloatStateOf(100f)
    /**
     * Record the letterbox offsets from the last fit done by resizeVideoView.
     */
    private var videoViewMaxX by mutableFloatStateOf(0f)
    private var videoViewMaxY by mutableFloatStateOf(0f)


    /**
     * Set by the UI; while it is zero, resizeVideoView does nothing.
     */
    private var containerWidth = 0f
    fun getContainerWidth() = containerWidth
    fun setContainerWidth(value: Float) {
        containerWidth = value
    }

    private var containerHeight = 0f
    fun getContainerHeight() = containerHeight
    fun setContainerHeight(value: Float) {
        containerHeight = value
    }

    /**
     * Decoded frame size, taken from the codec's crop rectangle in onOutputFormatChanged when that
     * rectangle is present.
     */
    private var videoResolutionWidth = 0
    fun getVideoResolutionWidth() = videoResolutionWidth
    fun setVideoResolutionWidth(video_resolution_width: Int) {
        this.videoResolutionWidth = video_resolution_width
    }

    private var videoResolutionHeight = 0
    fun getVideoResolutionHeight() = videoResolutionHeight
    fun setVideoResolutionHeight(video_resolution_height: Int) {
        this.videoResolutionHeight = video_resolution_height
    }

    // Fit the video into the container while keeping its aspect ratio
    fun resizeVideoView() {
        // All four sizes must be nonzero, so the ratios never divide by zero. Example: a 1920x1080
        // video (ratio 1.78) in a 1000x1000 container takes the first branch, giving 1000x562.5 at
        // y = 218.75. A 1080x1920 video (ratio 0.5625) in a 1000x800 container takes the second,
        // giving 450x800 at x = 275.
        if (videoResolutionWidth != 0 && videoResolutionHeight != 0 && containerWidth != 0f && containerHeight != 0f) {
            val videoRatio = videoResolutionWidth.toFloat() / videoResolutionHeight
            if (videoRatio >= containerWidth / containerHeight) {
                videoViewWidth = containerWidth
                videoViewHeight = videoViewWidth / videoRatio
                videoViewX = 0f
                videoViewY = (containerHeight - videoViewHeight) * 0.5f
            } else {
                videoViewHeight = containerHeight
                videoViewWidth = videoViewHeight * videoRatio
                videoViewY = 0f
                videoViewX = (containerWidth - videoViewWidth) * 0.5f
            }
            videoViewMaxX = videoViewX
            videoViewMaxY = videoViewY
        }
    }


    /**
     * Set when the host reports status 1/1 or audio 2/4; once true, quit skips sending the stop
     * requests and skips waiting for their reply.
     */
    var launchedByTheOther by mutableStateOf(false)

    /**
     * quit waits on this monitor for at most 5 seconds, and the listener wakes it on desktop
     * status 1/3 or audio status 2/2. Both sides synchronize on it, as wait and notify require.
     */
    val stopReceivedNotify = Object()

    /**
     * Set by quit and cleared by launchScreenReceiver; the decode thread and the listener check it
     * to stop taking in or handling stream data.
     */
    private var needQuit: Boolean = false

    /**
     * Created in initDecoder. While it is null, the decode thread drops any packet it parses and
     * takes the next one.
     */
    private var decoderCodec: MediaCodec? = null

    /**
     * 0/1 flags read from preferences in initPresets and copied into bytes 3 and 13 of the stream
     * request.
     */
    private var needAdjustResolution: Byte = 0
    private var needShowCursor: Byte = 0

    /**
     * Parallelism of one makes quit's teardown and the microphone-stop work run one at a time, in
     * the order they are launched.
     */
    private val quitDispatcher = Dispatchers.IO.limitedParallelism(1)

    private val TAG = "RD"

    /**
     * Holds at most 30 video fragments; the listener drops the oldest one when the queue is full,
     * so a slow decoder falls behind by at most 30 fragments.
     */
    private var videoNalQueue = LinkedBlockingDeque<ByteArray>(30)
    /**
     * Unbounded; the codec callback puts free input buffer indices here, and the decode thread
     * takes them.
     */
    private val inputIndexQueue: LinkedBlockingDeque<Int> = LinkedBlockingDeque()
    /**
     * The decode thread feeds each queued fragment to this parser and uses its result only when
     * insertPacket returns non-null.
     */
    private val videoRtcNaluPacketParser = NaluPacketParser(null, null)
    /**
     * Plays the desktop audio; its format is set by audio message 2/0 before any data is written
     * to it.
     */
    private var audio = Audio()

    internal fun getAudio(): Audio = audio

    internal fun setAudio(audio: Audio) {
        this.audio = audio
    }

    /**
     * Created when the microphone format message (2/7) arrives and set back to null when the
     * microphone stream stops or quit runs.
     */
    private var pcMicrophone: Audio? = null

    internal fun getPcMicrophone(): Audio? = pcMicrophone

    internal fun setPcMicrophone(pcMicrophone: Audio?) {
        this.pcMicrophone = pcMicrophone
    }

    /**
     * The listener feeds tags 12 and 14 into this parser, and each of the other two parsers serves
     * a single tag, so the microphone and cursor data always go through parser instances of their
     * own.
     */
    fun getAudioRtcNaluPacketParser() = audioRtcNaluPacketParser

    private val audioRtcNaluPacketParser =
        NaluPacketParser(null, null)

    fun getCursorRtcNaluPacketParser() = cursorRtcNaluPacketParser

    private val cursorRtcNaluPacketParser =
        NaluPacketParser(null, null)

    fun getPcMicrophoneRtcNaluPacketParser() = pcMicrophoneRtcNaluPacketParser

    private val pcMicrophoneRtcNaluPacketParser =
        NaluPacketParser(null, null)

    /**
     * Becomes true only on audio status 2/11. It goes back to false on stop (2/9), format failure,
     * missing microphone, already launched, or access denied.
     */
    var isPCMicrophoneStreaming = mutableStateOf(false)

    /**
     * Chooses the target resolution sent at bytes 40–47 of the stream request; "2160p" maps to
     * 3840x2160.
     */
    private var videoEffect = "2160p"
    /**
     * Diagonal size of the local screen, computed in initPresets and sent truncated to a whole
     * number in byte 2.
     */
    private var screenInches = 4.0
    /**
     * Local window size in landscape order (the larger side as width), set by initPresets and sent
     * at bytes 4 and 8.
     */
    private var desiredWidth = 1280
    private var desiredHeight = 720
    /**
     * Index of the remote monitor being shown. Host replies update it, and it is sent at byte 37
     * of the stream request.
     */
    var monitorIndex = mutableIntStateOf(0)

    /**
     * One remote monitor, built by parseMonitorInfoFromStream from a 24-byte record.
     */
    data class MonitorMeta(
        val index: Int,
        val isVirtualMonitor: Boolean,
        val rc: Rect
    )

    /**
     * Replaced as a whole each time a monitor list is parsed; switchToLatestDisplay reads it.
     */
    var monitorMetaList = mutableStateListOf<MonitorMeta>()

    /**
     * Null until the keyboard height is known.
     */
    val keyboardHeight = mutableStateOf<Int?>(null)
    var remoteKeyboardEnabled = mutableStateOf(false)

    /**
     * The outer loop waits for a free codec input index, and the inner loop keeps taking fragments
     * until one of them is queued into that index. The listener starts the thread when status 1/0
     * arrives, and a Thread object accepts start() only once.
     */
    private val decodeThread = Thread {
        while (!needQuit) {
            val intValue: Int = try {
                // Blocks until the codec callback posts an index; the interrupt sent by quit ends
                // the thread here.
                inputIndexQueue.take()
            } catch (e: InterruptedException) {
                break
            }
            // needQuit may have been set while take() was blocked, so it is checked again before
            // any queue work.
            if (needQuit)
                break

            var result = false
            // The index is used up only after a successful queueInputBuffer. If the parser returns
            // null, the codec is missing, or the buffer is null, the same index is kept for the
            // next fragment.
            while (!result && !needQuit) {
                val poll = try {
                    videoNalQueue.take()
                } catch (_: InterruptedException) {
                    break
                }

                // The whole fragment array is handed to the parser, starting at offset 0.
                val parsePacket = videoRtcNaluPacketParser.insertPacket(poll, 0, poll.size)
                val codec = decoderCodec
                if (parsePacket != null && codec != null) {
                    try {
                        val inputBuffer = codec.getInputBuffer(intValue)
                        if (inputBuffer != null) {
                            // clear() resets position and limit, so the copy starts at byte 0 of
                            // the codec buffer.
                            inputBuffer.clear()
                            val naluSize = parsePacket.remaining()
                            // Copies only the remaining bytes of the parser's buffer, starting at
                            // its current position; naluSize holds that length so it can be passed
                            // to queueInputBuffer.
                            inputBuffer.put(parsePacket.array(), parsePacket.position(), parsePacket.remaining())

                            // Queued with presentation time 0 and no flags.
                            codec.queueInputBuffer(
                                intValue, 0, naluSize,
                                0, 0
                            )
                            result = true
                        }
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        Log.e(TAG, "decodeThread quit")
    }


    /**
     * Stays visible until status 1/0 arrives. Both helpers post the change to the main thread, so
     * they can be called from the listener or from background coroutines.
     */
    var showProgressBar by mutableStateOf(true)
    private fun showProgressBar() {
        CoroutineScope(Dispatchers.Main).launch {
            showProgressBar = true
        }
    }
    fun hideProgressBar() {
        CoroutineScope(Dispatchers.Main).launch {
            showProgressBar = false
        }
    }

    /**
     * Sends two mouse events with opposite values (1 and then -1) through the trackpad's mouse; it
     * is called right after the stream starts.
     */
    fun awakeDisplay() {
        MComponent.trackPad.zenrimexMouse.mouseEvent(false, false, false, 1.toByte(), 1.toByte(), 0.toByte())
        MComponent.trackPad.zenrimexMouse.mouseEvent(false, false, false, (-1).toByte(), (-1).toByte(), 0.toByte())
    }

    /**
     * Byte 0 is the stream tag and byte 1 is the status or subtype. All reads use absolute
     * indices, and the copies use data.array() with fixed offsets, so the buffer must be
     * array-backed, with its content starting at array index 0 and position 0.
     */
    private val dataChannelEvent: PeerConnectionClient.DataChannelEvent = object : PeerConnectionClient.DataChannelEvent {
        override fun onMessage(data: ByteBuffer) {
            if (data.get(0) == 1.toByte()) {

                // Stream started: the progress bar is hidden, decoding begins, and the remote
                // display is nudged.
                if (data.get(1) == 0.toByte()) {
                    hideProgressBar()
                    decodeThread.start()
                    awakeDisplay()
                    // Byte 2 is read as the monitor index only when the host reports this
                    // capability.
                    if (MoApplication.peerConnectionClient?.hostCanEncodeADPCM() == true) {
                        monitorIndex.value = data.get(2).toInt()
                    }

                    // Asks the activity to refresh its game controller state, but only when the
                    // context still exists and belongs to a RemoteDesktopActivity.
                    val context = contextWeakReference.get()
                    if (context != null) {
                        val activity = context.getActivity()
                        if (activity is RemoteDesktopActivity) {
                            activity.refreshXboxController()
                        }
                    }

                } else if (data.get(1) == 3.toByte()) {
                    // desktop stopped
                    Log.e(TAG, "RTC_RP_DESKTOP_STATUS_STOPPED")
                    // Wakes the wait in quit so teardown can go on before its 5-second timeout.
                    synchronized (stopReceivedNotify) {
                        stopReceivedNotify.notify()
                    }
                } else if (data.get(1) == 5.toByte()) {
                    Log.e(TAG, "RTC_RP_DESKTOP_STATUS_MONITORS_INFO")
                    // The monitor list starts after the tag and status bytes.
                    parseMonitorInfoFromStream(data.array(), 2)
                } else if (data.get(1) == 1.toByte()) {
                    launchedByTheOther = true
                } else if (data.get(1) == 2.toByte()) {
                } else if (data.get(1) == 6.toByte()) {
                    // Statuses 6 and 7 both carry the new monitor index in byte 2.
                    monitorIndex.value = data.get(2).toInt()
                } else if (data.get(1) == 7.toByte()) {
                    monitorIndex.value = data.get(2).toInt()
                }
            }
            else if (data.get(0) == 2.toByte()) {
                if (data.get(1) == 0.toByte()) {
                    // The format bytes follow the two header bytes. The reply picks Opus first,
                    // then ADPCM, then the plain stream, whichever the host supports first in that
                    // order.
                    audio.setAudioFormat(data.array(), 2, data.remaining() - 2)
                    val temp = ByteArray(2)
                    temp[0] = 0x2 // Audio Stream
                    if (MoApplication.peerConnectionClient?.hostCanHandleOPUS() == true)
                        temp[1] = 0x6 // RTC_RP_AUDIO_STATUS_OPUS_STREAM_START
                    else if (MoApplication.peerConnectionClient?.hostCanEncodeADPCM() == true)
                        temp[1] = 0x5 // RTC_RP_AUDIO_STATUS_ADPCM_STREAM_START
                    else
                        temp[1] = 0x1 // RTC_RP_AUDIO_STATUS_STREAM_START
                    MoApplication.peerConnectionClient?.sendToMBusChannel(temp)
                } else if (data.get(1) == 1.toByte()) {
                    // start stream fail
                } else if (data.get(1) == 4.toByte()) {
                    launchedByTheOther = true

                } else if (data.get(1) == 3.toByte()) {
                    // Starts playback in Opus mode only when the host can handle Opus, matching
                    // the start request sent for format message 2/0.
                    audio.startLoopBack(MoApplication.peerConnectionClient?.hostCanHandleOPUS() == true)
                } else if (data.get(1) == 2.toByte()) {
                    synchronized (stopReceivedNotify) {
                        stopReceivedNotify.notify()
                    }
                } else if (data.get(1) == 11.toByte()) {
                    // Microphone Stream Started
                    Log.e(TAG, "RTC_RP_AUDIO_STATUS_MICROPHONE_START_SUCCESS")
                    // The microphone stream has started: playback begins in Opus mode, because tag
                    // 15 data is written as Opus.
                    pcMicrophone?.startLoopBack(true)
                    isPCMicrophoneStreaming.value = true

                    contextWeakReference.get()?.apply {
                        snackBarMessage = getString(R.string.launch_remote_microphone_success)
                    }
                } else if (data.get(1) == 9.toByte()) {
                    Log.e(TAG, "RTC_RP_AUDIO_STATUS_MICROPHONE_STREAM_STOPPED")
                    // Stopping runs on quitDispatcher so it never overlaps quit's own stopLoopback
                    // calls on the same object.
                    CoroutineScope(quitDispatcher).launch {
                        pcMicrophone?.stopLoopback()
                        pcMicrophone = null
                        isPCMicrophoneStreaming.value = false
                    }

                    contextWeakReference.get()?.apply {
                        snackBarMessage = getString(R.string.remote_microphone_stopped)
                    }
                } else if (data.get(1) == 7.toByte()) {
                    Log.e(
                        TAG, "RTC_RP_AUDIO_STATUS_MICROPHONE_STREAM_FORMAT"
                    )
                    // A microphone player is created only if none exists yet. Its format is set
                    // from the bytes after the header, and then the host gets an acknowledgement.
                    if (pcMicrophone == null)
                        pcMicrophone = Audio()
                    pcMicrophone?.setAudioFormat(data.array(), 2, data.remaining() - 2)
                    MoApplication.peerConnectionClient?.let { peerConnectionClient ->
                        val temp = byteArrayOf(
                            0x2, // Audio Stream
                            0x8, // RTC_RP_AUDIO_STATUS_MICROPHONE_STREAM_FORMAT_RECEIVED
                        )
                        peerConnectionClient.sendToMBusChannel(temp)
                    }
                } else if (data.get(1) == 8.toByte()) {
                    Log.e(TAG, "RTC_RP_AUDIO_STATUS_MICROPHONE_STREAM_FORMAT_FAILED")
                    isPCMicrophoneStreaming.value = false
                } else if (data.get(1) == 13.toByte()) {
                    Log.e(TAG, "RTC_RP_AUDIO_STATUS_MICROPHONE_NOT_FOUND")
                    isPCMicrophoneStreaming.value = false

                    contextWeakReference.get()?.apply {
                        snackBarMessage = getString(R.string.no_microphone_found)
                    }
                } else if (data.get(1) == 12.toByte()) {
                    Log.e(
                        TAG,
                        "RTC_RP_AUDIO_STATUS_MICROPHONE_ALREADY_LAUNCHED"
                    )
                    isPCMicrophoneStreaming.value = false
                } else if (data.get(1) == 14.toByte()) {
                    Log.e(TAG, "RTC_RP_AUDIO_STATUS_MICROPHONE_ACCESS_DENIED")
                    isPCMicrophoneStreaming.value = false
                }
            }
            else if (data.get(0) == 0x05.toByte()) {
                // The tag byte is stripped and the rest queued. When all 30 places are full, the
                // oldest fragment is dropped and the new one appended: for example, the 31st
                // fragment replaces the 1st.
                if (!needQuit) {
                    val len = data.remaining() - 1
                    val temp = ByteArray(len)
                    System.arraycopy(data.array(), 1, temp, 0, len)
                    if (!videoNalQueue.offerLast(temp)) {
                        videoNalQueue.pollFirst()
                        videoNalQueue.offerLast(temp)
                    }
                }
            } else if (data.get(0) == 6.toByte()) {
                // Tag 6 causes no action in either case.
                if (needQuit)
                    return

            } else if (data.get(0) == 4.toByte()) {
                // 0x1 (vibration)
                // 0xB (monitors info)

                if (data.get(1) == 1.toByte()) {
                    // A vibration message must be exactly 5 bytes: tag, subtype, then three values
                    // masked to the 0–255 range before being passed to the activity.
                    if (data.remaining() == 5) {
                        contextWeakReference.get()?.apply {
                            val activity = getActivity()
                            if (activity is RemoteDesktopActivity) {
                                activity.onVibration(
                                    data.get(2).toInt() and 0xFF,
                                    data.get(3).toInt() and 0xFF,
                                    data.get(4).toInt() and 0xFF
                                )
                            }
                        }
                    }
                } else if (data.get(1) == 11.toByte()) {
                    // The one-shot switch flags are applied only after the new monitor list has
                    // replaced the old one, so switchToLatestDisplay sees the current indices.
                    parseMonitorInfoFromStream(data.array(), 2)

                    if (shouldSwitchToLatestDisplay) {
                        shouldSwitchToLatestDisplay = false
                        switchToLatestDisplay()
                    } else if (shouldSwitchToPrimaryDisplay) {
                        shouldSwitchToPrimaryDisplay = false
                        switchToPrimaryDisplay()
                    }
                }
            } else if (data.get(0) == 12.toByte()) {
                if (!needQuit) {
                    // ADPCM (tag 12) and Opus (tag 14) audio both go through the same audio
                    // parser; only a complete result is written to the player.
                    val tmp = audioRtcNaluPacketParser.insertPacket(
                        data.array(), 1, data.remaining() - 1
                    )
                    if (tmp != null) {
                        audio.writeADPCMAudioData(tmp.array(), tmp.remaining())
                    }
                }
            } else if(data.get(0) == 14.toByte()) {
                if (!needQuit) {
                    val tmp = audioRtcNaluPacketParser.insertPacket(
                        data.array(), 1, data.remaining() - 1
                    )
                    if (tmp != null) {
                        audio.writeOpusAudioData(tmp.array(), tmp.remaining())
                    }
                }
            }
            else if(data.get(0) == 15.toByte()) {
                if (!needQuit) {
                    val tmp = pcMicrophoneRtcNaluPacketParser.insertPacket(
                        data.array(), 1, data.remaining() - 1
                    )
                    if (tmp != null) {
                        pcMicrophone?.writeOpusAudioData(tmp.array(), tmp.remaining())
                    }
                }
            } else if (data.get(0) == 7.toByte()) {
                if (!needQuit) {
                    // Cursor messages go through their own parser, and only complete results reach
                    // setCursorData.
                    val tmp = cursorRtcNaluPacketParser.insertPacket(
                        data.array(), 1, data.remaining() - 1
                    )
                    if (tmp != null) {
                        setCursorData(tmp.array(), tmp.remaining())
                    }
                }
            }
        }
    }

    /**
     * The hotspot fields start at zero; setCursorData does not change them.
     */
    var cursorHotspotX by mutableFloatStateOf(0f)
    var cursorHotspotY by mutableFloatStateOf(0f)
    var cursorImage by mutableStateOf<Bitmap?>(null)
    var showCursor by mutableStateOf(true)

    var cursorPosX by mutableFloatStateOf(0f)
    var cursorPosY by mutableFloatStateOf(0f)
    /**
     * Layout: an int at offset 0 (nonzero means visible), floats at 4 and 8 giving the position as
     * fractions of the view, and image bytes from offset 12. Parsing runs on the caller's thread,
     * while state changes are posted to the main thread. Example: x = 0.5 with videoViewWidth 1000
     * gives cursorPosX 500.
     */
    fun setCursorData(rawCursor: ByteArray, size: Int) {
        val showCursor = HelperClass.byteArrayToInt(rawCursor, 0) != 0

        val x = HelperClass.byte2float(rawCursor, 0 + 4)
        val y = HelperClass.byte2float(rawCursor, 4 + 4)


        CoroutineScope(Dispatchers.Main).launch {
            if (touchMode.value == TouchMode.TRACKPAD) {
                cursorPosX = x * videoViewWidth
                cursorPosY = y * videoViewHeight
            }

            // A hide request applies in any touch mode, but the cursor is shown again only in
            // trackpad mode.
            if (!showCursor) {
                if (this@DesktopViewModel.showCursor) {
                    this@DesktopViewModel.showCursor = false
                }
            } else {
                if (!this@DesktopViewModel.showCursor && touchMode.value == TouchMode.TRACKPAD) {
                    this@DesktopViewModel.showCursor = true
                }
            }
        }

        // Bytes after the 12-byte header carry the cursor image
        if (size > 12) {
            // decodeByteArray returns null for bytes it cannot decode, so a bad image clears
            // cursorImage.
            CoroutineScope(Dispatchers.Main).launch {
                cursorImage = BitmapFactory.decodeByteArray(rawCursor, 12, size - 12)
            }
        }
    }

    /**
     * Writes the fixed two header bytes of stylusStream once, since penModeEvent fills only from
     * offset 2. Then it builds the gesture detectors, subscribes the channel listener, and reads
     * the presets.
     */
    fun onCreate(context: Context) {
        contextWeakReference = WeakReference(context)
        stylusStream[0] = 0
        stylusStream[1] = 11
        scaleGestureDetector = ScaleGestureDetector(context, ScaleListener())
        mTouchPadGestureDetector = MTouchPadGestureDetector(context)
        MoApplication.peerConnectionClient?.addDataChannelEvent(dataChannelEvent)

        initPresets(context)
    }

    /**
     * Unsubscribes first so no more messages reach this object. stop() throws
     * IllegalStateException on a codec that is not running; that exception is caught so release()
     * still runs. Finally the controller player id is reset to 0.
     */
    fun onDestroy() {
        MoApplication.peerConnectionClient?.removeDataChannelEvent(dataChannelEvent)
        try {
            decoderCodec?.stop()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        decoderCodec?.release()

        MComponent.x360Controller.setPlayerId(0)
    }

    /**
     * Set to true when a pinch begins; only setScaling sets it back.
     */
    private var isScaling = false
    fun isScaling() = isScaling
    fun setScaling(scaling: Boolean) {
        isScaling = scaling
    }
    var scaleGestureDetector: ScaleGestureDetector? = null
    var mTouchPadGestureDetector: MTouchPadGestureDetector? = null


    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            isScaling = true
            return super.onScaleBegin(detector)
        }

        /**
         * The new scale is the product of the old scale and the gesture factor, with a floor of 1.
         * Example: 1.2 × 0.8 = 0.96, which becomes 1.
         */
        override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
            val tentativeScale = videoViewScale * scaleGestureDetector.scaleFactor
            videoViewScale = if (tentativeScale >= 1f) {
                tentativeScale
            } else {
                1f
            }
            return true
        }
    }

    /**
     * Coordinates are divided by the displayed size (view size × zoom); for example, x 300 in a
     * 1000-wide view at zoom 1.5 becomes 0.2. ACTION_DOWN sends a 21-byte start command, UP and
     * MOVE send a 9-byte point, and all other actions send nothing.
     */
    fun drawingTouchEvent(event: MotionEvent){
        drawOnScreen?.apply {
            val x = event.x
            val y = event.y

            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // Start layout: byte 0 is 0, bytes 1–4 hold the stroke size as float bits (also
                // divided by the displayed width), bytes 5–8 the colour, bytes 9–12 the mode,
                // bytes 13–16 x and bytes 17–20 y.
                val cmd = ByteArray(21)
                cmd[0] = 0   //Command Mode Start
                if (isEraserMode) {
                    HelperClass.intToByteArray(
                        java.lang.Float.floatToIntBits(eraserSize / (videoViewWidth * videoViewScale)),
                        cmd, 1
                    )
                } else {
                    HelperClass.intToByteArray(
                        java.lang.Float.floatToIntBits(penSize / (videoViewWidth * videoViewScale)),
                        cmd, 1
                    )
                }
                HelperClass.intToByteArray(penColor, cmd, 5)
                HelperClass.intToByteArray(
                    if (isEraserMode) {
                        if (eraseBackground) {
                            3
                        } else {
                            1
                        }
                    } else {
                        0
                    }, cmd, 9
                )
                HelperClass.intToByteArray(
                    java.lang.Float.floatToIntBits(x / (videoViewWidth * videoViewScale)), cmd,
                    13
                )
                HelperClass.intToByteArray(
                    java.lang.Float.floatToIntBits(y / (videoViewHeight * videoViewScale)),
                    cmd, 17
                )
                sendCmd(cmd)
                return
            }

            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_MOVE) {
                // Point layout: byte 0 is 1, followed by the x and y float bits at offsets 1 and
                // 5.
                val temp = ByteArray(9)
                temp[0] = 1
                HelperClass.intToByteArray(
                    java.lang.Float.floatToIntBits(x / (videoViewWidth * videoViewScale)), temp,
                    1
                )
                HelperClass.intToByteArray(
                    java.lang.Float.floatToIntBits(y / (videoViewHeight * videoViewScale)),
                    temp, 5
                )
                sendCmd(temp)
                return
            }
        }

    }

    /**
     * Reused for every pen event; only the fields set below change between sends.
     */
    private val simplePenInfo = SimplePenInfo(0u, 0f, 0f, 0u, 0u, 0f, 0f, 0f, 0f)
    /**
     * Two header bytes, written in onCreate, followed by the pen record that fillByteStream writes
     * from offset 2.
     */
    private val stylusStream = ByteArray(38)
    private var lastPenPos = floatArrayOf(0f, 0f)
    fun penModeEvent(event: MotionEvent): Boolean {
        val isEraser = event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER

        var copyPointerFlags = SimplePenInfo.POINTER_FLAG_PRIMARY
        var penFlags = SimplePenInfo.PEN_FLAG_NONE
        if (isEraser) {
            penFlags = penFlags or SimplePenInfo.PEN_FLAG_ERASER
        }
        // Each action adds its own pointer flags; any other action sends only the primary flag.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> copyPointerFlags = copyPointerFlags or SimplePenInfo.POINTER_FLAG_DOWN or SimplePenInfo.POINTER_FLAG_INRANGE or SimplePenInfo.POINTER_FLAG_INCONTACT
            MotionEvent.ACTION_UP -> copyPointerFlags = copyPointerFlags or SimplePenInfo.POINTER_FLAG_UP
            MotionEvent.ACTION_MOVE -> copyPointerFlags = copyPointerFlags or SimplePenInfo.POINTER_FLAG_UPDATE or SimplePenInfo.POINTER_FLAG_INRANGE or SimplePenInfo.POINTER_FLAG_INCONTACT
            MotionEvent.ACTION_CANCEL -> copyPointerFlags = copyPointerFlags or SimplePenInfo.POINTER_FLAG_CANCELED
            MotionEvent.ACTION_OUTSIDE -> copyPointerFlags = copyPointerFlags or SimplePenInfo.POINTER_FLAG_UP
            MotionEvent.ACTION_HOVER_ENTER -> copyPointerFlags = copyPointerFlags or SimplePenInfo.POINTER_FLAG_NEW or SimplePenInfo.POINTER_FLAG_INRANGE
            MotionEvent.ACTION_HOVER_MOVE -> copyPointerFlags = copyPointerFlags or SimplePenInfo.POINTER_FLAG_UPDATE or SimplePenInfo.POINTER_FLAG_INRANGE
            MotionEvent.ACTION_HOVER_EXIT -> copyPointerFlags = copyPointerFlags or SimplePenInfo.POINTER_FLAG_UPDATE
        }

        // buttonState is compared for exact equality, so a state with both stylus buttons (or any
        // other bit) set adds neither button flag.
        when (event.buttonState) {
            MotionEvent.BUTTON_STYLUS_PRIMARY ->        // primary stylus button
                copyPointerFlags = copyPointerFlags or SimplePenInfo.POINTER_FLAG_FIRSTBUTTON
            MotionEvent.BUTTON_STYLUS_SECONDARY ->      // secondary stylus button
                copyPointerFlags = copyPointerFlags or SimplePenInfo.POINTER_FLAG_SECONDBUTTON
        }

        lastPenPos = floatArrayOf(
            event.x,
            event.y
        )

        simplePenInfo.pointerFlags = copyPointerFlags
        // Normalised by the displayed size, like the other input paths.
        simplePenInfo.fx = lastPenPos[0] / (videoViewWidth * videoViewScale)
        simplePenInfo.fy = lastPenPos[1] / (videoViewHeight * videoViewScale)

        simplePenInfo.penFlags = penFlags

        // Declares pressure, rotation and both tilts as present in every pen record.
        simplePenInfo.penMask = (SimplePenInfo.PEN_MASK_PRESSURE
                or SimplePenInfo.PEN_MASK_ROTATION
                or SimplePenInfo.PEN_MASK_TILT_X
                or SimplePenInfo.PEN_MASK_TILT_Y)

        simplePenInfo.pressure = event.pressure
        simplePenInfo.orientation = event.orientation

        simplePenInfo.tilt = event.getAxisValue(MotionEvent.AXIS_TILT)
        simplePenInfo.distance = event.getAxisValue(MotionEvent.AXIS_DISTANCE)

        // Overwrites the pen record in place; the two header bytes stay as onCreate set them.
        simplePenInfo.fillByteStream(stylusStream, 2)

        MoApplication.peerConnectionClient?.sendToMBusChannel(stylusStream)

        return true
    }

    /**
     * Applies the saved mode once and clears it; with nothing saved, the current mode is kept.
     */
    fun restoreTouchMode() {
        previousTouchMode?.apply {
            touchMode.value = this
            previousTouchMode = null
        }
    }

    /**
     * Two header bytes followed by room for ten 16-byte pointer records.
     */
    private val touchStream = ByteArray(162)
    fun multiTouchModeEvent(event: MotionEvent): Boolean {
        if (MoApplication.peerConnectionClient?.isConnected == true) {
            // Byte 0 is set to 7 only while the client is connected; otherwise it keeps its
            // earlier value, which is 0 in a fresh buffer.
            touchStream[0] = 7
        }
        // Every pointer in the event is written, not just the one that changed, and byte 1 holds
        // their count.
        val nIndex = event.pointerCount
        touchStream[1] = nIndex.toByte()
        var length = 2

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                for (i in 0 until nIndex) {
                    val lastPenPos = floatArrayOf(event.getX(i), event.getY(i))

                    // Only the pointer at actionIndex is marked as down; the others are sent as
                    // ongoing updates.
                    val touchPtr: SimpleTouchInfo = if (i == event.actionIndex) {
                        SimpleTouchInfo(
                            event.getPointerId(i), SimpleTouchInfo.POINTER_FLAG_DOWN or SimpleTouchInfo.POINTER_FLAG_INRANGE or SimpleTouchInfo.POINTER_FLAG_INCONTACT,
                            lastPenPos[0] / (videoViewWidth * videoViewScale),
                            lastPenPos[1] / (videoViewHeight * videoViewScale)
                        )
                    } else {
                        SimpleTouchInfo(
                            event.getPointerId(i),
                            SimpleTouchInfo.POINTER_FLAG_UPDATE or SimpleTouchInfo.POINTER_FLAG_INRANGE or SimpleTouchInfo.POINTER_FLAG_INCONTACT,
                            lastPenPos[0] / (videoViewWidth * videoViewScale),
                            lastPenPos[1] / (videoViewHeight * videoViewScale)
                        )
                    }
                    touchPtr.fillByteStream(touchStream, length)
                    length += 16
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                for (i in 0 until nIndex) {
                    val lastPenPos = floatArrayOf(event.getX(i), event.getY(i))

                    // Only the pointer at actionIndex is marked as up; the others stay in contact.
                    val touchPtr: SimpleTouchInfo = if (i == event.actionIndex) {
                        SimpleTouchInfo(
                            event.getPointerId(i), SimpleTouchInfo.POINTER_FLAG_UP,
                            lastPenPos[0] / (videoViewWidth * videoViewScale),
                            lastPenPos[1] / (videoViewHeight * videoViewScale)
                        )
                    } else {
                        SimpleTouchInfo(
                            event.getPointerId(i),
                            SimpleTouchInfo.POINTER_FLAG_UPDATE or SimpleTouchInfo.POINTER_FLAG_INRANGE or SimpleTouchInfo.POINTER_FLAG_INCONTACT,
                            lastPenPos[0] / (videoViewWidth * videoViewScale),
                            lastPenPos[1] / (videoViewHeight * videoViewScale)
                        )
                    }
                    touchPtr.fillByteStream(touchStream, length)
                    length += 16
                }
            }

            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until nIndex) {
                    val lastPenPos = floatArrayOf(event.getX(i), event.getY(i))

                    val touchPtr = SimpleTouchInfo(
                        event.getPointerId(i),
                        SimpleTouchInfo.POINTER_FLAG_UPDATE or SimpleTouchInfo.POINTER_FLAG_INRANGE or SimpleTouchInfo.POINTER_FLAG_INCONTACT,
                        lastPenPos[0] / (videoViewWidth * videoViewScale),
                        lastPenPos[1] / (videoViewHeight * videoViewScale)
                    )

                    touchPtr.fillByteStream(touchStream, length)
                    length += 16
                }
            }
        }

        // length > 2 means a handled action wrote at least one record; cancel and other actions
        // send nothing. A single 0 byte is put in front, and the whole 162-byte buffer follows
        // whatever the pointer count.
        if (length > 2 && MoApplication.isConnectedToServer) {
            val tmp = ByteArray(1)
            tmp[0] = (0x0).toByte()
            MoApplication.peerConnectionClient?.sendToMBusChannel(tmp + touchStream)
        }
        return true
    }

    /**
     * Reads a count byte, then that many 24-byte records of six ints: index, virtual flag, left,
     * top, right, bottom. Parsing stops early when fewer than 24 bytes remain; for example, a
     * count of 2 with 40 bytes left yields one monitor. The count is a signed byte, so values
     * above 127 give zero records. The shared list is replaced even when the result is partial or
     * empty.
     */
    fun parseMonitorInfoFromStream(data: ByteArray, startp: Int) {
        var pos = startp
        if (pos < 0 || pos >= data.size)
            return

        val size = data[pos++]
        val monitorMetaList = mutableListOf<MonitorMeta>()
        for (i in 0 until size.toInt()) {
            if (data.size - pos < 24)
                break
            val index = ByteArrayEx.byteArrayToInt(data, pos)
            pos += 4
            val isVirtualMonitor = ByteArrayEx.byteArrayToInt(data, pos)
            pos += 4

            val rc = Rect().apply {
                left = ByteArrayEx.byteArrayToInt(data, pos)
                pos += 4
                top = ByteArrayEx.byteArrayToInt(data, pos)
                pos += 4
                right = ByteArrayEx.byteArrayToInt(data, pos)
                pos += 4
                bottom = ByteArrayEx.byteArrayToInt(data, pos)
                pos += 4
            }

            monitorMetaList.add(
                MonitorMeta(
                    index = index,
                    isVirtualMonitor = isVirtualMonitor != 0,
                    rc = rc
                )
            )
        }
        this.monitorMetaList.clear()
        this.monitorMetaList.addAll(monitorMetaList)
    }

    /**
     * Asks the host to switch to monitor 0, unless it is already showing.
     */
    fun switchToPrimaryDisplay() {
        if (monitorIndex.intValue != 0) {
            val bytesOfSwitchingDisplay = byteArrayOf(
                PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN,
                PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN_SWITCH_MONITOR,
                0
            )
            MoApplication.peerConnectionClient?.sendToMBusChannel(bytesOfSwitchingDisplay)
        }
    }

    fun switchToLatestDisplay() {
        // Finds the highest monitor index, starting from 0, so an empty list gives 0; the indices
        // 0, 2, 1 give 2. A request is sent only when that index is not already showing.
        var latestDisplayIndex = 0
        monitorMetaList.forEach {
            if (it.index > latestDisplayIndex) {
                latestDisplayIndex = it.index
            }
        }
        if (monitorIndex.intValue != latestDisplayIndex) {
            val bytesOfSwitchingDisplay = byteArrayOf(
                PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN,
                PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN_SWITCH_MONITOR,
                latestDisplayIndex.toByte()
            )
            MoApplication.peerConnectionClient?.sendToMBusChannel(bytesOfSwitchingDisplay)
        }
    }

    /**
     * When no activity or window manager is found, the defaults (1280x720 and 4 inches) are kept.
     */
    private fun initPresets(context: Context) {
        context.getActivity()?.windowManager?.let { windowManager ->
            var width = 1920
            var height = 1080
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val rect = windowManager.currentWindowMetrics.bounds

                width = rect.width()
                height = rect.height()

                // Example: bounds of 1080x2400 at 420 dpi give 2.57 and 5.71 inches, a diagonal of
                // about 6.27, which is sent as 6.
                val widthInches = (width.toDouble() / context.resources.displayMetrics.densityDpi)
                val heightInches =
                    (height.toDouble() / context.resources.displayMetrics.densityDpi)
                screenInches = sqrt(
                    (widthInches.toDouble().pow(2.0) + heightInches.toDouble()
                        .pow(2.0))
                )
            } else {
                // Older systems use the real display metrics, with separate x and y dpi for the
                // diagonal.
                val displayMetrics = DisplayMetrics()
                context.getActivity()?.windowManager?.defaultDisplay?.getRealMetrics(displayMetrics)

                width = displayMetrics.widthPixels
                height = displayMetrics.heightPixels
                screenInches = sqrt(
                    (displayMetrics.widthPixels / displayMetrics.xdpi).toDouble()
                        .pow(2.0) + (displayMetrics.heightPixels / displayMetrics.ydpi).toDouble()
                        .pow(2.0)
                )
            }


            // Swaps the sides so width is always the larger; 1080x2400 becomes 2400x1080.
            if (width < height) {
                desiredWidth = height
                desiredHeight = width
            } else {
                desiredWidth = width
                desiredHeight = height
            }
        }

        // Both preferences are turned into 0/1 bytes for the stream request; the cursor is shown
        // by default and resolution adjusting is off by default.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val adjustScreen = sharedPreferences.getBoolean("remotedesktop_adjustscreen", false)
        if (!adjustScreen) {
            needAdjustResolution = 0
        } else {
            needAdjustResolution = 1
        }
        needShowCursor = 1
        val showCursor = sharedPreferences.getBoolean("remotedesktop_showcursor", true)
        needShowCursor = if (showCursor) {
            (1).toByte()
        } else {
            (0).toByte()
        }
    }

    var isExiting by mutableStateOf(false)

    /**
     * isExiting is set at once on the caller's thread, and the rest runs in order on
     * quitDispatcher. The decode thread is told to stop first. Stop requests and the bounded wait
     * happen only when connected and not launched by the other side. Then audio is stopped, temp
     * files are deleted, the decode thread is joined, and the activity is finished.
     */
    fun quit(context: Context) {
        isExiting = true

        CoroutineScope(quitDispatcher).launch {
            needQuit = true
            decodeThread.interrupt()

            MoApplication.peerConnectionClient?.apply {
                if (isConnected && !launchedByTheOther) {
                    val bytesOfStopDesktopStream = byteArrayOf(
                        0x1, // Control Stream
                        0x1 // RTC_RP_STOP_STREAM
                    )
                    sendToMBusChannel(bytesOfStopDesktopStream)

                    val bytesOfStopAudioStream = byteArrayOf(
                        0x2, // Audio Stream
                        0x2, // RTC_RP_AUDIO_STATUS_STOPPED
                    )
                    sendToMBusChannel(bytesOfStopAudioStream)

                    val stopPCMicrophoneStream = byteArrayOf(
                        0x2, // Audio Stream
                        0x9, // RTC_RP_AUDIO_STATUS_MICROPHONE_STREAM_STOPPED
                    )
                    sendToMBusChannel(stopPCMicrophoneStream)

                    // wait(5000) returns on notify or after 5 seconds, so a silent host delays
                    // teardown by at most that long.
                    synchronized(stopReceivedNotify) { stopReceivedNotify.wait(5000) }
                }
            }

            audio.stopLoopback()
            pcMicrophone?.stopLoopback()
            pcMicrophone = null

            MFile.deleteTempFolder(context)

            // The thread was interrupted above, so join waits only for the loop to leave; a thread
            // never started returns immediately.
            decodeThread.join()

            context.getActivity()?.finish()
        }
    }

    /**
     * Returns false unless the host is authenticated and a matching AVC decoder exists. Any
     * exception after the codec is found is printed, and false is returned. The 1280x720 size only
     * serves to pick the decoder; the real size arrives through onOutputFormatChanged.
     */
    @Throws(IOException::class)
    private fun initDecoder(context: Context, surfaceTexture: SurfaceTexture): Boolean {
        MoApplication.connectedHost?.let { host ->
            if (host.isAuthenticated == true) {
                var format = MediaFormat.createVideoFormat("video/avc", 1280, 720)
                format.setInteger(
                    "color-format",
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                )
                format.setInteger("operating-rate", 1000)
                format.setInteger("max-input-size", 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    format.setInteger("low-latency", 1)
                }

                val codecName =
                    MediaCodecList(MediaCodecList.ALL_CODECS).findDecoderForFormat(format)
                if (codecName != null) {
                    try {
                        // On Android 11 and later, the low-latency feature is enabled in the
                        // format only if this decoder reports support for it.
                        decoderCodec = MediaCodec.createByCodecName(codecName)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val codecInfo = decoderCodec?.codecInfo
                            val supportLowLatency =
                                codecInfo?.getCapabilitiesForType("video/avc")
                                    ?.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)
                            if (supportLowLatency == true) {
                                format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency, true)
                            }
                        }

                        decoderCodec?.apply {
                            // The callback is set before configure, so the codec runs in
                            // asynchronous mode and reports free input slots through
                            // onInputBufferAvailable.
                            setCallback(object : MediaCodec.Callback() {
                                override fun onInputBufferAvailable(
                                    codec: MediaCodec,
                                    index: Int
                                ) {
                                    // Each free index goes to the decode thread through
                                    // inputIndexQueue.
                                    inputIndexQueue.put(index)
                                }

                                override fun onOutputBufferAvailable(
                                    codec: MediaCodec,
                                    index: Int,
                                    info: MediaCodec.BufferInfo
                                ) {
                                    // Every decoded frame is rendered to the surface as soon as it
                                    // is ready.
                                    codec.releaseOutputBuffer(index, true)
                                }

                                // Any codec error ends the session through the same quit path.
                                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                                    quit(context)
                                }

                                override fun onOutputFormatChanged(
                                    codec: MediaCodec,
                                    format: MediaFormat
                                ) {
                                    videoResolutionWidth = format.getInteger(MediaFormat.KEY_WIDTH)
                                    if (format.containsKey("crop-left") && format.containsKey(
                                            "crop-right"
                                        )
                                    ) {
                                        // The crop bounds are inclusive, so the width is right + 1
                                        // − left; for example, crop-left 0 and crop-right 1919
                                        // give 1920 even when KEY_WIDTH reports a padded size.
                                        videoResolutionWidth =
                                            (format.getInteger("crop-right") + 1 - format.getInteger(
                                                "crop-left"
                                            ))
                                    }
                                    videoResolutionHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
                                    if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                                        videoResolutionHeight =
                                            (format.getInteger("crop-bottom") + 1 - format.getInteger(
                                                "crop-top"
                                            ))
                                    }

                                    Log.e(
                                        "ds",
                                        "onOutputFormatChanged $videoResolutionWidth, $videoResolutionHeight"
                                    )
                                    // The new frame size is fitted into the container straight
                                    // away.
                                    resizeVideoView()
                                }
                            })

                            val firstSurface = Surface(surfaceTexture)
                            try {
                                configure(
                                    format,
                                    firstSurface, null, 0
                                )
                            } catch (e: MediaCodec.CodecException) {
                                // The first surface is released, and configure is tried once more
                                // on a fresh surface; on Android 11 and later, the low-latency key
                                // is removed before the retry. A second failure leads to the outer
                                // catch, and the method returns false.
                                firstSurface.release()
                                // Retry without the low-latency key
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    format.removeKey("low-latency")
                                }
                                configure(
                                    format, Surface(surfaceTexture), null, 0
                                )
                            }

                            start()
                        }

                        return true
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }

        return false
    }

    /**
     * Does nothing unless an authenticated host is connected. On a background coroutine it clears
     * needQuit and builds the decoder, quitting when that fails. Then it sends the 48-byte stream
     * request, the audio request and a control message.
     */
    fun launchScreenReceiver(context: Context, surfaceTexture: SurfaceTexture) {
        MoApplication.connectedHost?.also { host ->
            if (host.isAuthenticated == true) {
                showProgressBar()
                CoroutineScope(Dispatchers.Default).launch {
                    needQuit = false

                    try {
                        if (!initDecoder(context, surfaceTexture)) {
                            quit(context)
                            return@launch
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        quit(context)
                        return@launch
                    }

                    // Bytes 0–1 are the header, 2 holds inches, 3 the adjust flag, 4–11 the
                    // desired size, 12 the codec, 13 the cursor flag, 19 the maximum fps, 21–36
                    // the decoder's width and height bounds, 37 the monitor index, and 40–47 the
                    // target size.
                    val streamReq = ByteArray(48)
                    streamReq[0] = 1 // Control Stream
                    streamReq[1] = 0 // RTC_RP_START_STREAM
                    streamReq[2] = screenInches.toInt().toByte() // screen inches
                    streamReq[3] = needAdjustResolution // 1: adjust video resolution

                    HelperClass.intToByteArray(desiredWidth, streamReq, 4) // desktop width
                    HelperClass.intToByteArray(desiredHeight, streamReq, 8) // desktop height

                    streamReq[12] = 0 // 0: avc
                    streamReq[13] = needShowCursor // 1: need show cursor

                    streamReq[14] = 0
                    streamReq[15] = 1
                    streamReq[16] = 0
                    streamReq[17] = 1
                    streamReq[18] = 0

                    streamReq[19] = 60 // max fps
                    streamReq[20] = 0

                    // When the decoder reports no video capabilities, bytes 21–36 stay 0.
                    val codecInfo = decoderCodec?.codecInfo
                    codecInfo?.getCapabilitiesForType("video/avc")?.apply {
                        videoCapabilities?.apply {
                            supportedWidths?.apply {
                                ByteArrayEx.toByteArray(lower, streamReq, 21)
                                ByteArrayEx.toByteArray(upper, streamReq, 25)
                            }
                        }

                        videoCapabilities?.apply {
                            supportedHeights?.apply {
                                ByteArrayEx.toByteArray(lower, streamReq, 29)
                                ByteArrayEx.toByteArray(upper, streamReq, 33)
                            }
                        }
                    }

                    streamReq[37] = monitorIndex.intValue.toByte()
                    streamReq[38] = 0
                    streamReq[39] = 1

                    var targetWidth = 1920
                    var targetHeight = 1080
                    // Any other value keeps the 1920x1080 default.
                    when (videoEffect) {
                        "720p" -> {
                            targetWidth = 1280
                            targetHeight = 720
                        }
                        "1440p" -> {
                            targetWidth = 2560
                            targetHeight = 1440
                        }
                        "2160p" -> {
                            targetWidth = 3840
                            targetHeight = 2160
                        }
                    }

                    HelperClass.intToByteArray(targetWidth, streamReq, 40)
                    HelperClass.intToByteArray(targetHeight, streamReq, 44)

                    MoApplication.peerConnectionClient?.sendToMBusChannel(streamReq)

                    val audioStreamReq = byteArrayOf(
                        0x2, // Audio Stream
                        0x0, // try to ask for audio stream from PC
                    )
                    MoApplication.peerConnectionClient?.sendToMBusChannel(audioStreamReq)

                    // The same two-byte array is overwritten and sent again as a control message.
                    audioStreamReq[0] = 0x1 // Control Stream
                    audioStreamReq[1] = 0x4 // RTC_RP_SEND_DATA_CHANNEL_TO_SUPER_USER
                    MoApplication.peerConnectionClient?.sendToMBusChannel(audioStreamReq)
                }
            }
        }
    }

    /**
     * Writes the current frame as a JPEG at quality 100 to previews/<host id>.jpg under the app's
     * external files directory, replacing any earlier file for that host. Any failure, including a
     * missing external directory, is caught and printed.
     */
    fun saveScreenshotToPreview(context: Context) {
        MoApplication.connectedHost?.also {
            it.id?.also { hostid ->
                videoTextureViewWeakReference.get()?.also { videoTextureView ->
                    kotlin.runCatching {
                        MFile.ensureDir(context.getExternalFilesDir(null)!!.toString() + "/previews/")

                        val strFilePath =
                            context.getExternalFilesDir(null)!!.toString() + "/previews/" + hostid + ".jpg"
                        val bitmap = videoTextureView.bitmap
                        val fos = FileOutputStream(strFilePath)
                        try {
                            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                            fos.flush()
                        } finally {
                            fos.close()
                        }
                    }.onFailure {
                        it.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Returns at once when no view is attached. The frame is written to the external cache, named
     * by date and time, and then copied to Pictures/Screenshots. onResult is called only after
     * both steps succeed; any Throwable is printed, and no result is reported.
     */
    fun takeScreenshot(context: Context, onResult: (String) -> Unit) {
        val videoTextureView = videoTextureViewWeakReference.get() ?: return

        val now = Date()
        // The name has one-second resolution, so two shots taken in the same second share a file
        // name.
        val dateText = DateFormat.format("yyyy-MM-dd_hh:mm:ss", now)

        try {
            val strFilePath = context.externalCacheDir!!.absolutePath + "/Screenshots/" + dateText + ".jpg"
            MFile.ensureDir(context.externalCacheDir!!.absolutePath + "/Screenshots/")
            val bitmap = videoTextureView.bitmap
            val fos = FileOutputStream(strFilePath)
            try {
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            } finally {
                fos.close()
            }
            MFile.copyFileToPictures(
                "Screenshots", context,
                File(strFilePath)
            )
            onResult(context.resources.getString(R.string.screenshot_savedto) + "Pictures/Screenshots/")
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
