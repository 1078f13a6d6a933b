/*
 * Runs one remote-desktop viewing session on the device. It decodes H.264 video from the host onto
 * a SurfaceTexture, plays the host's audio and microphone streams, and tracks the cursor and
 * monitor list. It also turns touch, pen and drawing input into normalized coordinates sent back
 * over the bus channel. Host messages arrive in dataChannelEvent and are routed by their first
 * byte. Video chunks go into videoNalArray, and decodeThread pairs them with the codec input
 * indexes that the MediaCodec callback queues in inputIndexArray. The expected order is onCreate,
 * then launchScreenReceiver, then the host's start reply (which starts decodeThread), then quit,
 * then onDestroy. needQuit is the flag that every waiting loop and media handler checks.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.graphics.Bitmap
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
import android.view.WindowMetrics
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
import com.zenrimex.core.ui.main.rd.applyCursorData
import com.zenrimex.core.ui.main.rd.stopPcMicrophone
import com.zenrimex.devices.Audio
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.ByteArrayEx
import com.zenrimex.utilities.CircularBytesArray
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
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Compose reads the by-delegated fields as snapshot state, while network, codec and coroutine
 * threads write many plain fields, so the thread that writes a field matters when changing it.
 */
@Suppress("unused")
class DesktopViewModel : ViewModel() {
    // State
    var snackBarMessage: String? by mutableStateOf(null)

    /**
     * The UI calls this after it displays snackBarMessage; clearing it to null keeps the same text
     * from showing again on the next recomposition.
     */
    fun onSnackBarShown() {
        snackBarMessage = null
    }

    /**
     * Assigned in onCreate before the data channel listener is registered, so host messages can
     * read it; reading it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var contextWeakReference: WeakReference<Context>

    // surface
    var videoTextureViewWeakReference: WeakReference<VideoTextureView> = WeakReference(null)
    /**
     * When this is null, drawingTouchEvent returns at once and sends nothing.
     */
    var drawOnScreen: DrawOnScreen? = null

    /**
     * These two flags wait for the next monitor list from the host (main command 4, sub command
     * 11). At that point one of them triggers a switch and is cleared, and
     * shouldSwitchToLatestDisplay wins if both are set.
     */
    var shouldSwitchToLatestDisplay = false
    var shouldSwitchToPrimaryDisplay = false

    /**
     * The mode affects cursor handling: setCursorData moves the cursor and shows it again only in
     * TRACKPAD mode.
     */
    enum class TouchMode {
        TRACKPAD, MULTITOUCH, PEN
    }

    /**
     * previousTouchMode holds a mode to return to; restoreTouchMode applies it once and clears it.
     */
    var touchMode = mutableStateOf<TouchMode>(TouchMode.TRACKPAD)
    var previousTouchMode: TouchMode? = null

    /**
     * Pinch zoom factor, kept at 1 or above by ScaleListener. Every normalized input coordinate
     * divides by view size times this scale, so it must match the zoom the UI actually draws.
     */
    var videoViewScale by mutableFloatStateOf(1f)
    var videoViewX by mutableFloatStateOf(0f)
    var videoViewY by mutableFloatStateOf(0f)
    /**
     * Width and height start at 100 rather than 0, so input normalization has a nonzero divisor
     * before the first decoder format change sizes the view.
     */
    var videoViewWidth by mutableFloatStateOf(100f)
    var videoViewHeight by mutableFloatStateOf(100f)    //default
    /**
     * Written by resizeVideoView to the letterbox offsets at scale 1.
     */
    private var videoViewMaxX by mutableFloatStateOf(0f)
    private var videoViewMaxY by mutableFloatStateOf(0f)

    /**
     * Size of the area that hosts the video, set from outside; while either value is 0,
     * resizeVideoView leaves the view unchanged.
     */
    var containerWidth = 0f
    var containerHeight = 0f

    /**
     * Set to true when a pinch gesture begins in ScaleListener.
     */
    var isScaling = false

    /**
     * Sends two mouse events with mirrored integer arguments (1, 1 and then -1, -1). It runs when
     * the host reports that the screen stream has started.
     */
    fun awakeDisplay() {
        MComponent.trackPad.zenrimexMouse.mouseEvent(false, false, false, 1, 1, 0)
        MComponent.trackPad.zenrimexMouse.mouseEvent(false, false, false, -1, -1, 0)
    }

    /**
     * Fits the video into the container while keeping its aspect ratio, and centres it on the
     * other axis. Example: 1920x1080 (ratio 1.778) in a 1000x1000 container fills the width,
     * giving 1000x562.5 at x 0 and y (1000-562.5)/2 = 218.75. It does nothing until both the
     * decoder size and the container size are known.
     */
    fun resizeVideoView() {
        if (videoResolutionWidth != 0 && videoResolutionHeight != 0 && containerWidth != 0F && containerHeight != 0F) {
            val aspectRatio =
                videoResolutionWidth.toFloat() / videoResolutionHeight.toFloat()

            // A video that is at least as wide as the container fills the width and is letterboxed
            // top and bottom; otherwise it fills the height and gets bars left and right.
            if (aspectRatio >= containerWidth / containerHeight) {
                videoViewWidth = containerWidth
                videoViewHeight = videoViewWidth / aspectRatio
                videoViewX = 0f
                videoViewY = (containerHeight - videoViewHeight) * 0.5f
            } else {
                videoViewHeight = containerHeight
                videoViewWidth = videoViewHeight * aspectRatio
                videoViewY = 0f
                videoViewX = (containerWidth - videoViewWidth) * 0.5f
            }

            // Records the centring offsets from this pass.
            videoViewMaxX = videoViewX
            videoViewMaxY = videoViewY
        }
    }

    /**
     * Cursor position in view pixels at scale 1, computed from the host's 0..1 fractions.
     */
    var cursorPosX by mutableFloatStateOf(0f)
    var cursorPosY by mutableFloatStateOf(0f)
    var cursorImage: Bitmap? by mutableStateOf(null)
    var cursorHotspotX by mutableFloatStateOf(0f)
    var cursorHotspotY by mutableFloatStateOf(0f)
    var showCursor by mutableStateOf(true)

    /**
     * The packet starts with a 12-byte header: an int visibility flag at offset 0, then float x
     * and y fractions at offsets 4 and 8. Example: x 0.5 with videoViewWidth 800 puts the cursor
     * at 400. The header is parsed on the calling thread, and the state writes are posted to Main.
     */
    fun setCursorData(rawCursor: ByteArray, size: Int) {
        val visible = HelperClass.byteArrayToInt(rawCursor, 0)
        val x = HelperClass.byte2float(rawCursor, 4)
        val y = HelperClass.byte2float(rawCursor, 8)
        // A new scope is created on each call, so the update is not awaited. Position follows the
        // host only in TRACKPAD mode.
        CoroutineScope(Dispatchers.Main).launch {
            if (touchMode.value == TouchMode.TRACKPAD) {
                cursorPosX = x * videoViewWidth
                cursorPosY = y * videoViewHeight
            }
            // A zero flag always hides the cursor. A nonzero flag shows it again only in TRACKPAD
            // mode, so other modes keep it hidden.
            if (visible == 0) {
                if (showCursor) {
                    showCursor = false
                }
            } else {
                if (!showCursor && touchMode.value == TouchMode.TRACKPAD) {
                    showCursor = true
                }
            }
        }
        // Bytes past the 12-byte header are handed to applyCursorData on Main, together with the
        // total size.
        if (size > 12) {
            CoroutineScope(Dispatchers.Main).launch {
                applyCursorData(rawCursor, size)
            }
        }
    }

    /**
     * Pinch handler that multiplies the stored scale by each step's factor. Example: scale 1.5 and
     * factor 0.5 give 0.75, which is raised to 1.
     */
    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            Log.e("ds", "ScaleListener onScaleBegin")
            isScaling = true
            return super.onScaleBegin(detector)
        }


        /**
         * scaleFactor is relative to the previous onScale call, so the product builds up the total
         * zoom.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            Log.e("ds", "ScaleListener onScale ${detector.scaleFactor}")
            var scale = videoViewScale
            scale *= detector.scaleFactor

            // Zooming out stops at the fitted size; the scale never goes below 1.
            scale = if (scale >= 1f) scale else 1f // min scale
            videoViewScale = scale

            // Returning true tells the detector the step was used, so the next factor is measured
            // from here.
            return true
        }

    }

    /**
     * Both detectors are created in onCreate and stay null before it.
     */
    var scaleGestureDetector: ScaleGestureDetector? = null

    var mTouchPadGestureDetector: MTouchPadGestureDetector? = null

    /**
     * Does nothing when no mode was stashed. Clearing previousTouchMode makes a second call a
     * no-op.
     */
    fun restoreTouchMode() {
        if (previousTouchMode != null) {
            touchMode.value = previousTouchMode!!
            previousTouchMode = null
        }
    }

    // Video
    var videoResolutionWidth = 0
    /**
     * Width and height of the visible video, written from the decoder's output format; they stay 0
     * until the first format change.
     */
    var videoResolutionHeight = 0

    // Audio
    var launchedByTheOther by mutableStateOf(false)
    /**
     * Created on the first microphone format message (audio sub command 7) and set back to null in
     * quit.
     */
    internal var pcMicrophone: Audio? = null

    /**
     * Created and started by initDecoder; stopped and released in onDestroy.
     */
    private var decoderCodec: MediaCodec? = null

    /**
     * quit waits on this monitor for up to 5 s after sending its stop requests. Desktop sub
     * command 3 and audio sub command 2 notify it. A notify sent while nobody waits is not kept,
     * so quit then runs until the timeout.
     */
    val stopReceivedNotify = Object()

    /**
     * quit sets this and launchScreenReceiver resets it. It ends the decodeThread loop and makes
     * the handlers drop incoming video, audio, microphone and cursor packets.
     */
    private var needQuit: Boolean = false
    /**
     * A single-lane IO dispatcher, so quit and stopPcMicrophone run one after another and never at
     * the same time.
     */
    private val quitDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Plays the host's audio stream. Its format comes from audio sub command 0, and playback
     * starts on sub command 3.
     */
    internal var audio = Audio()
    /**
     * Set to true on the microphone start-success reply, and to false on each microphone failure
     * status.
     */
    var isPCMicrophoneStreaming = mutableStateOf(false)

    /**
     * Must run before launchScreenReceiver. It stores the context that message handlers use,
     * prepares the pen packet header, creates the gesture detectors, registers for host messages
     * and reads presets.
     */
    fun onCreate(context: Context) {
        contextWeakReference = WeakReference(context)

        // Fixed header bytes of every pen packet; penModeEvent writes the pen fields from offset
        // 2.
        stylusStream[0] = 0
        stylusStream[1] = 11

        scaleGestureDetector = ScaleGestureDetector(context, ScaleListener())
        mTouchPadGestureDetector = MTouchPadGestureDetector(context)

        // Registered only after contextWeakReference is set, because handlers read it.
        MoApplication.peerConnectionClient?.addDataChannelEvent(dataChannelEvent)

        initPresets(context)
    }

    /**
     * Unregisters from host messages first so that no more packets reach the codec, then stops and
     * releases it.
     */
    fun onDestroy() {
        MoApplication.peerConnectionClient?.removeDataChannelEvent(dataChannelEvent)

        try {
            // stop throws IllegalStateException when the codec is not running. That exception is
            // caught so that release still runs.
            decoderCodec?.stop()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        decoderCodec?.release()

        // Resets the game controller component's player id to 0.
        MComponent.x360Controller.setPlayerId(0)
    }

    /**
     * These defaults (4.0 inches, 720p, 1280x720) are sent as they are when the context has no
     * activity or window manager.
     */
    private var screenInches = 4.0
    private var videoEffect = "720p"
    private var needAdjustResolution: Byte = 0
    private var needShowCursor: Byte = 0
    private var desiredWidth = 1280
    private var desiredHeight = 720


    /**
     * Works out the screen size in pixels and its diagonal in inches, then reads the
     * remote-desktop preferences. Example on API 30+: bounds 2400x1080 at densityDpi 400 give 6.0
     * and 2.7 inches, so the diagonal is sqrt(36 + 7.29) ≈ 6.58, which launchScreenReceiver sends
     * as 6.
     */
    private fun initPresets(context: Context) {
        val activity = context.getActivity()
        if (activity != null) {
            val wm = activity.windowManager
            if (wm != null) {
                // Android 11 and later report window bounds and use one density for both axes;
                // older releases use the real display metrics with separate x and y dpi.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val windowMetrics: WindowMetrics = wm.currentWindowMetrics
                    desiredWidth = windowMetrics.bounds.width()
                    desiredHeight = windowMetrics.bounds.height()
                    screenInches = sqrt(
                        (desiredWidth.toDouble() / context.resources.displayMetrics.densityDpi)
                            .pow(2.0) +
                                (desiredHeight.toDouble() / context.resources.displayMetrics.densityDpi)
                            .pow(2.0)
                    )
                } else {
                    // Falls back to the deprecated default display. If it is null, the
                    // DisplayMetrics stay at their zero defaults.
                    val displayMetrics = DisplayMetrics()
                    val display = context.getActivity()?.windowManager?.defaultDisplay
                    display?.getRealMetrics(displayMetrics)
                    desiredWidth = displayMetrics.widthPixels
                    desiredHeight = displayMetrics.heightPixels
                    screenInches = sqrt(
                        (displayMetrics.widthPixels / displayMetrics.xdpi).toDouble()
                            .pow(2.0) +
                                (displayMetrics.heightPixels / displayMetrics.ydpi).toDouble()
                            .pow(2.0)
                    )
                }

                //make desiredWidth always bigger than desiredHeight
                if (desiredWidth < desiredHeight) {
                    val t = desiredWidth
                    desiredWidth = desiredHeight
                    desiredHeight = t
                }
            }
        }
        // Reads the stored picture quality, screen-adjust and show-cursor choices; any missing key
        // uses the default given in the call.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        videoEffect =
            sharedPref.getString("remotedesktop_effect_list_preference", "720p") ?: "720p"
        // Maps the values low, medium and high to 720p, 1080p and 2160p. Any other string passes
        // through unchanged, and launchScreenReceiver turns an unrecognized name into 1920x1080.
        videoEffect = when (videoEffect) {
            "low" -> "720p"
            "medium" -> "1080p"
            "high" -> "2160p"
            else -> videoEffect
        }
        // Sent as byte 3 of the start request.
        if (sharedPref.getBoolean("remotedesktop_adjustscreen", false)) {
            needAdjustResolution = 1
        } else {
            needAdjustResolution = 0
        }

        // Sent as byte 13 of the start request. The preference defaults to true.
        needShowCursor = 1
        if (sharedPref.getBoolean("remotedesktop_showcursor", true)) {
            needShowCursor = 1
        } else {
            needShowCursor = 0
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    fun quit(context: Context) {
        // Runs off the main thread so the 5 s wait and the thread join do not block the UI. It
        // sets needQuit and wakes both monitors, sends stop requests when this side started the
        // session, stops audio, deletes temp files, waits for decodeThread to end and finishes the
        // activity.
        CoroutineScope(quitDispatcher).launch {
            needQuit = true

            // decodeThread may be parked on either monitor. Waking both lets it see needQuit and
            // leave its loop.
            synchronized(incomingNaluNotify) {
                incomingNaluNotify.notify()
            }
            synchronized(inputIndexAvailableNotify) {
                inputIndexAvailableNotify.notify()
            }
            context.let { context ->
                //send closing msg to remote device
                MoApplication.peerConnectionClient?.let {
                    // Skipped when the host started the session, or when the connection is already
                    // gone; in that case there is no wait either.
                    if (it.isConnected && !launchedByTheOther) {
                        val stopScreenStream = byteArrayOf(PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN, PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN_STOP)
                        it.sendToMBusChannel(stopScreenStream)

                        val stopAudioStream = byteArrayOf(PeerConnectionClient.RTC_RQ_AUDIO, PeerConnectionClient.RTC_RQ_AUDIO_STOP)
                        it.sendToMBusChannel(stopAudioStream)

                        val stopMicrophoneStream = byteArrayOf(PeerConnectionClient.RTC_RQ_AUDIO, PeerConnectionClient.RTC_RQ_AUDIO_MICROPHONE_STOP)

                        it.sendToMBusChannel(stopMicrophoneStream)

                        // wait releases the monitor while parked. The timeout lets quit continue
                        // if no stop reply comes.
                        synchronized(stopReceivedNotify) {
                            stopReceivedNotify.wait(5 * 1000L)
                        }
                    }
                }

                // Audio playback is stopped in every case, even if the stop wait timed out.
                audio.let {
                    it.stopLoopback()
                }

                pcMicrophone.let {
                    it?.stopLoopback()
                }
                // A later session then creates a fresh Audio when the next microphone format
                // message arrives.
                pcMicrophone = null

                MFile.deleteTempFolder(context)
                // Joining after needQuit is set lets the thread leave its loop. Joining a thread
                // that was never started returns at once.
                decodeThread.join()

                context.getActivity()?.finish()

            }
        }

    }

    /**
     * Queue of raw video chunks. onMessage pushes them and decodeThread pops them;
     * incomingNaluNotify guards both.
     */
    private var videoNalArray = CircularBytesArray(5, 100000, Int.MAX_VALUE)
    /**
     * Codec input buffer indexes in the order the codec offers them, used first in first out
     * through removeAt(0); inputIndexAvailableNotify guards it.
     */
    private var inputIndexArray = ArrayList<Int>()

    // used to free decodeThread
    private val incomingNaluNotify = Object()
    private val inputIndexAvailableNotify = Object()

    /**
     * Each stream has its own parser, so fragments from different streams never mix. A result is
     * used only when insertPacket returns non-null.
     */
    private val videoRtcNaluPacketParser = NaluPacketParser(null, null)
    val audioRtcNaluPacketParser = NaluPacketParser(null, null)
    val cursorRtcNaluPacketParser = NaluPacketParser(null, null)
    val pcMicrophoneRtcNaluPacketParser = NaluPacketParser(null, null)

    @Throws(IOException::class)
    private fun initDecoder(context: Context, surfaceTexture: SurfaceTexture): Boolean {
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            1280,
            720
        ).apply {
            // Surface colour format makes the decoder render straight into the given
            // SurfaceTexture, with no CPU copy.
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            setInteger(MediaFormat.KEY_OPERATING_RATE, 1000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0)
        }


        // media codec list
        MediaCodecList(MediaCodecList.ALL_CODECS).findDecoderForFormat(
            format
        )?.let { codecName ->
            try {
                decoderCodec = MediaCodec.createByCodecName(codecName).also {
                    // The callback is set before configure, which puts the codec in asynchronous
                    // mode; the buffer events below drive decodeThread.
                    it.setCallback(object : MediaCodec.Callback() {
                        // Runs on the codec's callback thread. It queues the free index and wakes
                        // decodeThread if it is waiting for one.
                        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                            synchronized(inputIndexAvailableNotify) {
                                inputIndexArray.add(index)
                                inputIndexAvailableNotify.notify()
                            }

                        }

                        override fun onOutputBufferAvailable(
                            codec: MediaCodec,
                            index: Int,
                            info: MediaCodec.BufferInfo
                        ) {
                            // Every decoded frame is rendered to the surface at once, stamped with
                            // the current time, with no frame pacing.
                            codec.releaseOutputBuffer(index, System.nanoTime())
                        }

                        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                            // Any codec error ends the whole session.
                            quit(context)
                        }

                        override fun onOutputFormatChanged(
                            codec: MediaCodec,
                            format: MediaFormat
                        ) {
                            // Crop values are inclusive pixel indexes, so the visible width is
                            // right minus left plus 1. Example: crop-left 0 and crop-right 1919
                            // give 1920.
                            videoResolutionWidth = format.getInteger(MediaFormat.KEY_WIDTH)
                            if (format.containsKey("crop-left") && format.containsKey(
                                    "crop-right"
                                )
                            ) {
                                videoResolutionWidth = format.getInteger("crop-right") + 1 -
                                        format.getInteger("crop-left")
                            }

                            videoResolutionHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
                            if (format.containsKey(MediaFormat.KEY_CROP_TOP) && format.containsKey(
                                    MediaFormat.KEY_CROP_BOTTOM
                                )
                            ) {
                                // Same rule for height. Example: a coded height of 1088 with
                                // crop-top 0 and crop-bottom 1079 gives 1080.
                                videoResolutionHeight = format.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1 -
                                        format.getInteger(MediaFormat.KEY_CROP_TOP)
                            }

                            Log.e("ds", "onOutputFormatChanged $videoResolutionWidth, $videoResolutionHeight")

                            // Refits the view to the new size. This runs on the codec callback
                            // thread.
                            resizeVideoView()
                        }
                    })
                }
                // A fresh Surface wraps the same SurfaceTexture for each configure attempt.
                val firstSurface = Surface(surfaceTexture)
                try {
                    decoderCodec?.configure(format, firstSurface, null, 0)

                } catch (e: MediaCodec.CodecException) {
                    firstSurface.release()
                    // A CodecException on the first configure gets one retry with the same
                    // arguments. A second failure falls to the outer catch, which returns false,
                    // and launchScreenReceiver then quits.
                    decoderCodec?.configure(format, Surface(surfaceTexture), null, 0)
                }
                decoderCodec?.start()

            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        } ?: run {
            // No decoder on the device supports this format.
            return false
        }
        return true
    }


    // handles control, status and media messages coming from the host
    private val dataChannelEvent = object : PeerConnectionClient.DataChannelEvent {
        // Byte 0 selects the stream or command group and byte 1 the sub command. Offsets passed to
        // the parsers index into data.array(), and lengths come from remaining().
        override fun onMessage(data: ByteBuffer) {
            val mainCmd = data[0].toInt()
            if (mainCmd == 1) {
                val subCmd = data[1].toInt()
                // Host reports that the screen stream has started: hide the progress bar, start
                // decodeThread, send the mouse nudge, and take the monitor index from byte 2 when
                // the host can encode ADPCM.
                if (subCmd == 0) {
                    hideProgressBar()
                    decodeThread.start()
                    awakeDisplay()

                    MoApplication.peerConnectionClient?.let {
                        if (it.hostCanEncodeADPCM()) {
                            monitorIndex.intValue = data[2].toInt()
                        }
                    }

                    // The controller refresh is sent only when the context's activity is a
                    // RemoteDesktopActivity.
                    contextWeakReference.get()?.getActivity()?.let { activity ->
                        if (activity is RemoteDesktopActivity) {
                            activity
                        } else {
                            null
                        }
                    }?.refreshXboxController()
                    return
                } else if (subCmd == 1) {
                    launchedByTheOther = true
                }
                // Stop confirmation releases quit from its wait.
                if (subCmd == 3) {
                    Log.e("RD", "RTC_RP_DESKTOP_STATUS_STOPPED")
                    synchronized(stopReceivedNotify) {
                        stopReceivedNotify.notify()
                    }
                    return
                } else if (subCmd == 5) {
                    Log.e("RD", "RTC_RP_DESKTOP_STATUS_MONITORS_INFO")
                    parseMonitorInfoFromStream(data.array(), 2)

                    return
                } else if (subCmd == 6) {
                    monitorIndex.intValue = data[2].toInt()
                    return
                } else if (subCmd == 7) {
                    monitorIndex.intValue = data[2].toInt()
                    return
                }
            } else if (mainCmd == 2) {
                val subCmd = data[1].toInt()
                if (subCmd == 0) {
                    // The audio format bytes start at offset 2 and run to the end of the message.
                    audio.setAudioFormat(data.array(), 2, data.remaining() - 2)

                    // pick the best audio encoding the host supports
                    val cmdEncodingStream = ByteArray(2)
                    cmdEncodingStream[0] = 2
                    // The checks run in this order, so Opus (6) wins over ADPCM (5), and 1 is sent
                    // when the host supports neither.
                    if (MoApplication.peerConnectionClient?.hostCanHandleOPUS() == true) {
                        cmdEncodingStream[1] = 6
                    } else if (MoApplication.peerConnectionClient?.hostCanEncodeADPCM() == true) {
                        cmdEncodingStream[1] = 5
                    } else {
                        cmdEncodingStream[1] = 1
                    }
                    MoApplication.peerConnectionClient?.sendToMBusChannel(cmdEncodingStream)

                    return
                } else if (subCmd == 2) {
                    synchronized(stopReceivedNotify) {
                        stopReceivedNotify.notify()
                    }
                    return
                } else if (subCmd == 3) {
                    // Playback decodes Opus when the host handles it; otherwise the flag passed is
                    // false.
                    val loopbackInOpus =
                        MoApplication.peerConnectionClient?.hostCanHandleOPUS() ?: false
                    audio.startLoopBack(loopbackInOpus)
                    return
                } else if (subCmd == 4) {
                    launchedByTheOther = true
                    return

                } else if (subCmd == 7) {
                    Log.e("RD", "RTC_RP_AUDIO_STATUS_MICROPHONE_STREAM_FORMAT")
                    // Reuses an existing microphone player, or creates one for the first stream.
                    if (pcMicrophone == null) {
                        pcMicrophone = Audio()
                    }
                    pcMicrophone?.setAudioFormat(data.array(), 2, data.remaining() - 2)

                    // Asks the host to start the microphone stream; success comes back as audio
                    // sub command 11. There is no return after it, but no later branch matches 7.
                    val startMicrophoneStream = ByteArray(2)
                    startMicrophoneStream[0] = 2
                    startMicrophoneStream[1] = 8
                    MoApplication.peerConnectionClient?.sendToMBusChannel(startMicrophoneStream)
                } else if (subCmd == 11) {
                    Log.e("RD", "RTC_RP_AUDIO_STATUS_MICROPHONE_START_SUCCESS")
                    pcMicrophone?.startLoopBack(true)
                    isPCMicrophoneStreaming.value = true

                    contextWeakReference.get()?.let {
                        snackBarMessage =
                            it.getString(R.string.launch_remote_microphone_success)
                    }

                    return
                } else if (subCmd == 9) {
                    Log.e("RD", "RTC_RP_AUDIO_STATUS_MICROPHONE_STREAM_STOPPED")
                    // Runs on quitDispatcher, so it cannot overlap a running quit.
                    CoroutineScope(quitDispatcher).launch {
                        stopPcMicrophone()
                    }

                    contextWeakReference.get()?.let {
                        snackBarMessage = it.getString(R.string.remote_microphone_stopped)
                    }
                    return
                } else if (subCmd == 8) {
                    Log.e("RD", "RTC_RP_AUDIO_STATUS_MICROPHONE_STREAM_FORMAT_FAILED")
                    // Each failure status clears the streaming flag. Only the not-found case also
                    // shows a message.
                    isPCMicrophoneStreaming.value = false
                    return
                } else if (subCmd == 13) {
                    Log.e("RD", "RTC_RP_AUDIO_STATUS_MICROPHONE_NOT_FOUND")
                    isPCMicrophoneStreaming.value = false
                    contextWeakReference.get()?.let {
                        snackBarMessage = it.getString(R.string.no_microphone_found)
                    }
                    return
                } else if (subCmd == 12) {
                    Log.e("RD", "RTC_RP_AUDIO_STATUS_MICROPHONE_ALREADY_LAUNCHED")
                    isPCMicrophoneStreaming.value = false
                    return
                } else if (subCmd == 14) {
                    Log.e("RD", "RTC_RP_AUDIO_STATUS_MICROPHONE_ACCESS_DENIED")
                    isPCMicrophoneStreaming.value = false
                    return
                }
            } else if (mainCmd == 5) {
                // video data
                if (!needQuit) {
                    // Drops video once quitting. Otherwise it stores the payload after the command
                    // byte and wakes decodeThread if it waits for data.
                    synchronized(incomingNaluNotify) {
                        videoNalArray.pushBack(data.array(), 1, data.remaining() - 1)
                        incomingNaluNotify.notify()

                    }
                }
            } else if (mainCmd == 4) {
                val subCmd = data[1].toInt()
                // Bytes 2 to 4 are read as unsigned values 0 to 255 and passed to the activity's
                // vibration handler.
                if (subCmd == 1) {
                    contextWeakReference.get()?.getActivity()?.let { activity ->
                        if (activity is RemoteDesktopActivity) {
                            activity
                        } else {
                            null
                        }
                    }?.onVibration(data[2].toUByte().toInt(), data[3].toUByte().toInt(), data[4].toUByte().toInt())
                    return
                } else if (subCmd == 11) {
                    // Replaces the monitor list first, so that the pending switch below sees the
                    // new indexes.
                    parseMonitorInfoFromStream(data.array(), 2)
                    if (shouldSwitchToLatestDisplay) {
                        shouldSwitchToLatestDisplay = false
                        switchToLatestDisplay()
                    } else if (shouldSwitchToPrimaryDisplay) {
                        shouldSwitchToPrimaryDisplay = false
                        switchToPrimaryDisplay()
                    }
                    return
                }
            } else if (mainCmd == 12) {
                if (!needQuit) {
                    // Main commands 12 (ADPCM) and 14 (Opus) share one parser; complete packets go
                    // to the matching decoder in audio.
                    audioRtcNaluPacketParser.insertPacket(data.array(), 1, data.remaining() - 1)
                        ?.let { audioPacket ->
                            audio.writeADPCMAudioData(audioPacket.array(), audioPacket.remaining())
                        }
                }
            } else if (mainCmd == 14) {
                if (!needQuit) {
                    audioRtcNaluPacketParser.insertPacket(data.array(), 1, data.remaining() - 1)
                        ?.let { audioPacket ->
                            audio.writeOpusAudioData(audioPacket.array(), audioPacket.remaining())
                        }
                }
            } else if (mainCmd == 15) {
                if (!needQuit) {
                    // Microphone packets are always treated as Opus and are dropped while
                    // pcMicrophone is null.
                    pcMicrophoneRtcNaluPacketParser.insertPacket(
                        data.array(),
                        1,
                        data.remaining() - 1
                    )
                        ?.let { audioPacket ->
                            pcMicrophone?.writeOpusAudioData(
                                audioPacket.array(),
                                audioPacket.remaining()
                            )
                        }
                }
            } else if (mainCmd == 7) {
                if (!needQuit) {
                    // A complete cursor packet is passed to setCursorData with its array and
                    // remaining size.
                    cursorRtcNaluPacketParser.insertPacket(data.array(), 1, data.remaining() - 1)
                        ?.let { cursorPacket ->
                            setCursorData(cursorPacket.array(), cursorPacket.remaining())
                        }
                }
            }
        }
    }


    /**
     * Pairs codec input slots with video packets. It takes the oldest free index, waiting if there
     * is none, then pops chunks until the parser yields a complete packet and queues it into that
     * slot. Example: a packet split into three chunks gives null twice and then the packet, which
     * is queued. The loop then moves to the next index.
     */
    private val decodeThread = Thread {
        var inputIndex = -1
        while (needQuit.not()) {
            // wait for input buffer available
            synchronized(inputIndexAvailableNotify) {
                // A single if rather than a loop is enough because only two things notify this
                // monitor: the codec callback, which adds an index first, and quit, which sets
                // needQuit first.
                if (inputIndexArray.size == 0 && !needQuit) {
                    inputIndexAvailableNotify.wait()
                }

                if (inputIndexArray.size != 0) {
                    inputIndex = inputIndexArray.removeAt(0)
                }
            }
            // Checked after releasing the monitor, so a quit that woke the thread ends the loop
            // before any buffer work.
            if (needQuit) {
                break
            }

            // fill input buffer

            var inputBufferAvailable = false

            // Keeps feeding chunks until one packet fills the current slot, or until quit.
            while (!inputBufferAvailable && !needQuit) {

                val byteBuffer = synchronized(incomingNaluNotify) {
                    if (videoNalArray.size == 0 && !needQuit) {
                        incomingNaluNotify.wait()
                    }
                    // Returns null when quit woke the thread with nothing queued; the null is
                    // skipped and the loop condition ends the loop.
                    videoNalArray.popFront()
                }
                byteBuffer?.let { dataBuffer ->


                    videoRtcNaluPacketParser.insertPacket(
                        dataBuffer.array(),
                        dataBuffer.position(),
                        dataBuffer.remaining()
                    )
                        ?.let { byteBufferPacket ->
                            decoderCodec?.let { codec ->
                                try {
                                    // Throws IllegalStateException once the codec is stopped. That
                                    // exception is caught, the slot stays unfilled and the loop
                                    // tries again with the next packet.
                                    val inputBuffer = codec.getInputBuffer(inputIndex)
                                    inputBuffer?.let { buf ->
                                        buf.position(0)
                                        // Writes the packet array from position 0 of the codec
                                        // buffer. The queued length is the packet's remaining(),
                                        // with timestamp 0 and no flags.
                                        buf.put(byteBufferPacket.array())
                                        codec.queueInputBuffer(
                                            inputIndex,
                                            0,
                                            byteBufferPacket.remaining(),
                                            0,
                                            0
                                        )

                                        // Ends the inner loop so the next pass fetches a new input
                                        // index.
                                        inputBufferAvailable = true
                                    }

                                } catch (e: IllegalStateException) {
                                    e.printStackTrace()
                                }
                            }

                        }
                }


            }
        }
        Log.e("RD", "decodeThread quit")
    }

    /**
     * Shows the progress bar, then opens the decoder on the Default dispatcher. On success it
     * sends the 48-byte start request and two short requests; on failure it quits. The progress
     * bar stays until the host's start reply hides it.
     */
    fun launchScreenReceiver(context: Context, surfaceTexture: SurfaceTexture) {
        showProgressBar()
        CoroutineScope(Dispatchers.Default).launch {
            // Cleared again so that a new session can run after an earlier quit.
            needQuit = false

            val launchedSuccessfully = try {
                initDecoder(context, surfaceTexture)
            } catch (e: IOException) {
                e.printStackTrace()
                false
            }

            if (
                launchedSuccessfully
            ) {


                //send start stream msg
                val stream = ByteArray(48)
                // Request layout: bytes 0-1 command; 2 screen inches (truncated, 6.58 becomes 6);
                // 3 adjust flag; 4-11 desired width and height; 12 zero; 13 show-cursor flag;
                // 14-20 fixed bytes; 21-36 decoder width and height ranges; 37 monitor index;
                // 38-39 fixed; 40-47 texture size.
                val isParsec = 0
                stream[0] = 1
                stream[1] = 0
                stream[2] = screenInches.toInt().toByte()
                stream[3] = needAdjustResolution
                HelperClass.intToByteArray(desiredWidth, stream, 4)
                HelperClass.intToByteArray(desiredHeight, stream, 8)
                stream[12] = isParsec.toByte()
                stream[13] = needShowCursor
                stream[14] = 0
                stream[15] = 1
                stream[16] = 0
                stream[17] = 1
                stream[18] = 0
                stream[19] = 60
                stream[20] = 0
                // Supported width and height ranges come from the chosen decoder. If the decoder
                // has no capabilities, those 16 bytes stay 0.
                val capabilities =
                    decoderCodec?.codecInfo?.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                capabilities?.videoCapabilities?.supportedWidths?.apply {
                    ByteArrayEx.toByteArray(lower, stream, 21)
                    ByteArrayEx.toByteArray(upper, stream, 25)
                }
                capabilities?.videoCapabilities?.supportedHeights?.apply {
                    ByteArrayEx.toByteArray(lower, stream, 29)
                    ByteArrayEx.toByteArray(upper, stream, 33)
                }
                // The index is truncated to one byte.
                stream[37] = monitorIndex.intValue.toByte()    // mark monitor index

                stream[38] = 0
                stream[39] = 1

                // Texture size from the quality name. 720p, 1440p and 2160p map directly, and
                // anything else, including 1080p, gives 1920x1080.
                val textureWidth = when (videoEffect) {
                    "720p" -> 1280
                    "1440p" -> 2560
                    "2160p" -> 3840
                    else -> 1920
                }
                val textureHeight = when (videoEffect) {
                    "720p" -> 720
                    "1440p" -> 1440
                    "2160p" -> 2160
                    else -> 1080
                }


                HelperClass.intToByteArray(textureWidth, stream, 40)
                HelperClass.intToByteArray(textureHeight, stream, 44)

                MoApplication.peerConnectionClient?.sendToMBusChannel(stream)

                // The same two-byte array is rewritten for the second request after the first send
                // call returns.
                val cmdEncodingStream = ByteArray(2)
                cmdEncodingStream[0] = 2
                cmdEncodingStream[1] = 0
                MoApplication.peerConnectionClient?.sendToMBusChannel(cmdEncodingStream)

                cmdEncodingStream[0] = 1
                cmdEncodingStream[1] = 4
                MoApplication.peerConnectionClient?.sendToMBusChannel(cmdEncodingStream)
            } else {
                // Decoder setup failed, so the session ends.
                quit(context)
            }
        }
    }

    /**
     * Current host monitor, updated only from host messages. switchToPrimaryDisplay treats index 0
     * as primary.
     */
    var monitorIndex = mutableIntStateOf(0)

    val keyboardHeight = mutableStateOf<Int?>(null)

    /**
     * Starts true, so the bar shows from the first frame until the host reports the stream has
     * started.
     */
    var showProgressBar by mutableStateOf(true)

    /**
     * Both setters post to Main because background threads call them.
     */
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
     * Saves the current frame as previews/<host id>.jpg in the app's external files directory,
     * replacing any earlier file. It does nothing without a connected host id or a live texture
     * view, and errors are only printed.
     */
    fun saveScreenshotToPreview(context: Context) {
        MoApplication.connectedHost?.id?.let { id ->
            videoTextureViewWeakReference.get()?.let { textureView ->
                try {
                    val previewDirectory = "${context.getExternalFilesDir(null)}/previews/"

                    MFile.ensureDir(previewDirectory)
                    // One file per host id, so each host keeps only its latest preview.
                    val path = previewDirectory + id + ".jpg"
                    val bm = textureView.bitmap
                    val imageFile = File(path)
                    val fOut: FileOutputStream = FileOutputStream(imageFile)

                    try {
                        bm?.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                        fOut.flush()
                    } finally {
                        fOut.close()
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Saves the current frame as a JPEG named from the time, copies it into Pictures/Screenshots,
     * and reports the folder through onResult. onResult runs only when every step succeeds.
     */
    fun takeScreenshot(context: Context, onResult: (msg: String) -> Unit) {
        val textureView = videoTextureViewWeakReference.get() ?: return
        val now: Date = Date()
        // hh is a 12-hour hour with no AM/PM marker, and names go down to the second. Two shots in
        // the same second share a name and overwrite each other.
        val name = DateFormat.format("yyyy-MM-dd_hh:mm:ss", now)
        try {
            val screenshotDirectory =
                "${context.externalCacheDir?.absolutePath}/Screenshots/"
            val path =
                screenshotDirectory + name + ".jpg"
            MFile.ensureDir("${context.externalCacheDir?.absolutePath}/Screenshots/")
            val bm = textureView.bitmap
            val imageFile = File(path)
            val fOut: FileOutputStream = FileOutputStream(imageFile)

            try {
                bm?.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                fOut.flush()
            } finally {
                fOut.close()
            }

            // The cache copy is written first and then copied into the shared Pictures folder.
            MFile.copyFileToPictures("Screenshots", context, imageFile)
            onResult(
                context.resources.getString(R.string.screenshot_savedto)
                        + "Pictures/Screenshots/"
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * One instance is reused for every pen event; its fields are overwritten and then serialized
     * into stylusStream.
     */
    private val simplePenInfo = SimplePenInfo(0u, 0f, 0f, 0u, 0u, 0f, 0f, 0f, 0f)
    private var lastPenPos = floatArrayOf(0f, 0f)

    /**
     * Room for a 2-byte header plus ten 16-byte pointer records.
     */
    private val touchStream = ByteArray(2 + 16 * 10)

    // sends a drawing command with the position relative to the scaled video view
    fun drawingTouchEvent(event: MotionEvent) {
        // Positions and sizes are divided by the zoomed view size, so the host gets fractions of
        // the video. Example: pen size 10 on a 500-wide view at scale 2 is sent as 0.01.
        val drawOnScreen = drawOnScreen ?: return
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stroke-start layout: byte 0 is 0; bytes 1-4 brush size as float bits; 5-8
                // colour; 9-12 mode (0 pen, 1 eraser, 3 eraser that also clears background); 13-20
                // x and y as float bits.
                val stream = ByteArray(21)
                stream[0] = 0
                if (drawOnScreen.isEraserMode) {
                    HelperClass.intToByteArray(
                        (drawOnScreen.eraserSize / (videoViewWidth * videoViewScale)).toBits(),
                        stream,
                        1
                    )
                } else {
                    HelperClass.intToByteArray(
                        (drawOnScreen.penSize / (videoViewWidth * videoViewScale)).toBits(),
                        stream,
                        1
                    )
                }
                HelperClass.intToByteArray(drawOnScreen.penColor, stream, 5)
                HelperClass.intToByteArray(
                    if (drawOnScreen.isEraserMode) {
                        if (drawOnScreen.eraseBackground) 3 else 1
                    } else {
                        0
                    },
                    stream,
                    9
                )
                HelperClass.intToByteArray((x / (videoViewWidth * videoViewScale)).toBits(), stream, 13)
                HelperClass.intToByteArray((y / (videoViewHeight * videoViewScale)).toBits(), stream, 17)
                drawOnScreen.sendCmd(stream)
            }

            // Up and move both send the 9-byte point command (byte 0 is 1, then x and y); other
            // actions send nothing.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                val stream = ByteArray(9)
                stream[0] = 1
                HelperClass.intToByteArray((x / (videoViewWidth * videoViewScale)).toBits(), stream, 1)
                HelperClass.intToByteArray((y / (videoViewHeight * videoViewScale)).toBits(), stream, 5)
                drawOnScreen.sendCmd(stream)
            }
        }
    }

    /**
     * Builds the pointer flags from the action and stylus button, and the pen flags from the tool
     * type. It fills the shared SimplePenInfo with normalized position, pressure, orientation,
     * tilt and distance, and sends stylusStream. It always returns true.
     */
    fun penModeEvent(event: MotionEvent): Boolean {
        var penType = SimplePenInfo.PEN_FLAG_NONE
        // Only the first pointer's tool type is checked.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
            //erasing
            penType = penType or SimplePenInfo.PEN_FLAG_ERASER
        }

        var pointerFlags =
            SimplePenInfo.POINTER_FLAG_PRIMARY
        val action = event.actionMasked
        // Down, move and hover mark the pen as in range; contact is set only for down and move.
        // Unlisted actions send only the primary flag.
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                pointerFlags = pointerFlags or (
                        SimplePenInfo.POINTER_FLAG_DOWN or
                                SimplePenInfo.POINTER_FLAG_INRANGE or
                                SimplePenInfo.POINTER_FLAG_INCONTACT
                        )
            }

            MotionEvent.ACTION_UP -> {
                pointerFlags = pointerFlags or (
                        SimplePenInfo.POINTER_FLAG_UP
                        )
            }

            MotionEvent.ACTION_MOVE -> pointerFlags = pointerFlags or
                    (SimplePenInfo.POINTER_FLAG_UPDATE or
                            SimplePenInfo.POINTER_FLAG_INRANGE or
                            SimplePenInfo.POINTER_FLAG_INCONTACT)

            MotionEvent.ACTION_HOVER_ENTER -> pointerFlags = pointerFlags or
                    (SimplePenInfo.POINTER_FLAG_NEW or
                            SimplePenInfo.POINTER_FLAG_INRANGE)

            MotionEvent.ACTION_HOVER_MOVE -> {
                pointerFlags = pointerFlags or
                        SimplePenInfo.POINTER_FLAG_UPDATE or
                        SimplePenInfo.POINTER_FLAG_INRANGE
            }

            MotionEvent.ACTION_HOVER_EXIT -> pointerFlags =
                pointerFlags or (SimplePenInfo.POINTER_FLAG_UPDATE)

            MotionEvent.ACTION_OUTSIDE -> pointerFlags =
                pointerFlags or (SimplePenInfo.POINTER_FLAG_UP)

            MotionEvent.ACTION_CANCEL -> {
                pointerFlags = pointerFlags or
                        SimplePenInfo.POINTER_FLAG_CANCELED
            }

            else -> {
            }
        }

        // Matches the button state exactly, so pressing both stylus buttons together sets neither
        // button flag.
        when (event.buttonState) {
            MotionEvent.BUTTON_STYLUS_PRIMARY -> {
                pointerFlags = pointerFlags or
                        SimplePenInfo.POINTER_FLAG_FIRSTBUTTON
            }

            MotionEvent.BUTTON_STYLUS_SECONDARY -> {
                pointerFlags = pointerFlags or
                        SimplePenInfo.POINTER_FLAG_SECONDBUTTON
            }
        }

        // normalize the position to the scaled video view size
        lastPenPos = floatArrayOf(event.x, event.y)
        val fx =
            lastPenPos[0] / (videoViewWidth * videoViewScale)
        val fy =
            lastPenPos[1] / (videoViewHeight * videoViewScale)

        with(simplePenInfo) {
            this.pointerFlags = pointerFlags
            this.fx = fx
            this.fy = fy
            this.penFlags = penType
            // Declares which optional fields the host should read: pressure, rotation and both
            // tilts.
            this.penMask =
                SimplePenInfo.PEN_MASK_PRESSURE or SimplePenInfo.PEN_MASK_ROTATION or SimplePenInfo.PEN_MASK_TILT_X or SimplePenInfo.PEN_MASK_TILT_Y
            this.pressure = event.pressure

            this.orientation = event.orientation
            this.tilt = event.getAxisValue(MotionEvent.AXIS_TILT)
            this.distance = event.getAxisValue(MotionEvent.AXIS_DISTANCE)
        }
        // Serializes after the two header bytes set in onCreate.
        simplePenInfo.fillByteStream(stylusStream, 2)
        MoApplication.peerConnectionClient?.let { it ->
            it.sendToMBusChannel(stylusStream)
        }
        return true
    }

    /**
     * Two header bytes plus the serialized pen fields.
     */
    private val stylusStream = ByteArray(38)
    /**
     * Writes one 16-byte record per pointer after a 2-byte header (type byte and pointer count).
     * It then sends the whole 162-byte buffer behind an extra leading 0 byte, but only while
     * connected to the server. It always returns true.
     */
    fun multiTouchModeEvent(event: MotionEvent): Boolean {
        // Only the type byte depends on the connection check; otherwise it keeps its earlier
        // value.
        if (MoApplication.peerConnectionClient?.isConnected == true)
            touchStream[0] = 7
        val touchCount = event.pointerCount
        touchStream[1] = touchCount.toByte()
        var offset = 2
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                for (i in 0 until touchCount) {
                    val pos = floatArrayOf(event.getX(i), event.getY(i))
                    // Only the pointer named by actionIndex is marked as newly down; the others
                    // are reported as ongoing contacts.
                    val flag = if (i == event.actionIndex) {
                        SimpleTouchInfo.POINTER_FLAG_DOWN or SimpleTouchInfo.POINTER_FLAG_INRANGE or SimpleTouchInfo.POINTER_FLAG_INCONTACT
                    } else {
                        SimpleTouchInfo.POINTER_FLAG_UPDATE or SimpleTouchInfo.POINTER_FLAG_INRANGE or SimpleTouchInfo.POINTER_FLAG_INCONTACT
                    }
                    val fx =
                        pos[0] / (videoViewWidth * videoViewScale)
                    val fy =
                        pos[1] / (videoViewHeight * videoViewScale)
                    Log.e("ds", "down ${pos[0]}, ${pos[1]}, width $videoViewWidth, height $videoViewHeight, scale $videoViewScale, ratio ${pos[0] / videoViewWidth * videoViewScale}, ${pos[1] / videoViewHeight * videoViewScale}")
                    SimpleTouchInfo(
                        event.getPointerId(i),
                        flag,
                        fx,
                        fy
                    ).fillByteStream(touchStream, offset)
                    offset += 16
                }
            }

            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until touchCount) {
                    val pos = floatArrayOf(event.getX(i), event.getY(i))
                    val fx =
                        pos[0] / (videoViewWidth * videoViewScale)
                    val fy =
                        pos[1] / (videoViewHeight * videoViewScale)
                    SimpleTouchInfo(
                        event.getPointerId(i),
                        SimpleTouchInfo.POINTER_FLAG_UPDATE or SimpleTouchInfo.POINTER_FLAG_INRANGE or SimpleTouchInfo.POINTER_FLAG_INCONTACT,
                        fx,
                        fy
                    ).fillByteStream(touchStream, offset)
                    offset += 16
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                for (i in 0 until touchCount) {
                    val pos = floatArrayOf(event.getX(i), event.getY(i))
                    // The lifting pointer gets only the up flag; the others stay in contact.
                    val info = if (i == event.actionIndex) {
                        SimpleTouchInfo(
                            event.getPointerId(i),
                            SimpleTouchInfo.POINTER_FLAG_UP,
                            pos[0] / (videoViewWidth * videoViewScale),
                            pos[1] / (videoViewHeight * videoViewScale)
                        )
                    } else {
                        SimpleTouchInfo(
                            event.getPointerId(i),
                            SimpleTouchInfo.POINTER_FLAG_UPDATE or SimpleTouchInfo.POINTER_FLAG_INRANGE or SimpleTouchInfo.POINTER_FLAG_INCONTACT,
                            pos[0] / (videoViewWidth * videoViewScale),
                            pos[1] / (videoViewHeight * videoViewScale)
                        )
                    }
                    info.fillByteStream(touchStream, offset)
                    offset += 16
                }
            }
        }
        // An offset above 2 means at least one record was written. Actions such as cancel or hover
        // write none and send nothing.
        if (offset > 2) {
            if (MoApplication.isConnectedToServer()) {
                MoApplication.peerConnectionClient?.sendToMBusChannel(
                    byteArrayOf(
                        0
                    ) + touchStream
                )
            }
            return true
        }
        return true
    }

    /**
     * Reads a count byte followed by 24-byte records of six ints: index, virtual flag, then left,
     * top, right and bottom. A bad offset leaves the current list untouched.
     */
    fun parseMonitorInfoFromStream(data: ByteArray, offset: Int) {
        var readOffset = offset
        if (readOffset < 0 || readOffset >= data.size) {
            return
        }
        // Sets the loop bound; parsing stops earlier if the data runs out.
        val monitorCount = data[readOffset]
        readOffset++

        val parsedMonitorMetaList = mutableListOf<MonitorMeta>()


        for (i in 0 until monitorCount) {
            // A short trailing record ends parsing, and the records read so far are kept.
            if (data.size - readOffset < 24) {
                break
            }
            val index = ByteArrayEx.byteArrayToInt(data, readOffset)
            val isVirtualMonitor = ByteArrayEx.byteArrayToInt(data, readOffset + 4)
            val rc = Rect()
            rc.left = ByteArrayEx.byteArrayToInt(data, readOffset + 8)
            rc.top = ByteArrayEx.byteArrayToInt(data, readOffset + 12)
            rc.right = ByteArrayEx.byteArrayToInt(data, readOffset + 16)
            rc.bottom = ByteArrayEx.byteArrayToInt(data, readOffset + 20)
            readOffset += 24
            parsedMonitorMetaList.add(MonitorMeta(index, isVirtualMonitor != 0, rc))
        }
        // The new list is built separately, then the state list is cleared and filled with it.
        monitorMetaList.clear()
        monitorMetaList.addAll(parsedMonitorMetaList)
    }

    var monitorMetaList = mutableStateListOf<MonitorMeta>()

    /**
     * Sends a switch request for index 0 unless already on it. monitorIndex changes only when the
     * host reports the switch.
     */
    fun switchToPrimaryDisplay() {
        if (monitorIndex.intValue == 0)
            return

        val stream = byteArrayOf(PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN, PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN_SWITCH_MONITOR, 0)
        MoApplication.peerConnectionClient?.sendToMBusChannel(stream)
    }

    /**
     * Picks the highest monitor index and asks the host to show it. The search starts at 0, so an
     * empty list means index 0. Example: indexes 0, 2, 1 give 2.
     */
    fun switchToLatestDisplay() {
        //find the latest display index
        var latestId = 0
        monitorMetaList.forEach {
            if (it.index > latestId) {
                latestId = it.index
            }
        }
        // No request is sent when the target is already shown.
        if (monitorIndex.intValue == latestId) {
            return
        }

        val switchMonitorStream = byteArrayOf(
            PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN,
            PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN_SWITCH_MONITOR,
            latestId.toByte()
        )
        MoApplication.peerConnectionClient?.sendToMBusChannel(switchMonitorStream)
    }

    /**
     * One host monitor: its index, whether the host marks it as virtual, and the rectangle built
     * from the four record ints.
     */
    data class MonitorMeta(val index: Int, val isVirtualMonitor: Boolean, val rc: Rect)
}
