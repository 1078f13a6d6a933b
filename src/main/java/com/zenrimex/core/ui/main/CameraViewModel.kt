/*
 * Shows a remote camera by decoding H.264 packets that arrive over the peer-connection data
 * channel. Decoded frames go to a SurfaceTexture through an asynchronous MediaCodec, and the same
 * channel drives a remote microphone loopback. Compose snapshot state carries layout, zoom, error
 * and streaming flags to the UI. onCreate registers dataChannelEvent, and launchCamera starts the
 * decoder and sends a start request. The peer's confirmation starts a feeder thread that pairs
 * queued video packets with free codec input indexes. quit sets needQuit, asks the peer to stop,
 * waits for its confirmation, then waits for every feeder thread to exit.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodec.CodecException
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Environment
import android.text.format.DateFormat
import android.view.Surface

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.devices.Audio
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.HelperClass
import com.zenrimex.utilities.MFile
import com.zenrimex.utilitytools.NaluPacketParser

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Date
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CameraViewModel : ViewModel() {
    /**
     * Held weakly; takeScreenshot returns without calling its callback once the view has been
     * collected.
     */
    var videoTextureViewWeakReference = WeakReference<VideoTextureView?>(null)
    /**
     * Filled from the decoder's output format, using crop bounds when present; zero means not
     * known yet, and resizeVideoView then does nothing.
     */
    var videoResolutionWidth = 0
    var videoResolutionHeight = 0
    /**
     * Measured container size, in the same units as the videoView* values; zero means not
     * measured, which also stops resizeVideoView.
     */
    var containerWidth = 0f
    var containerHeight = 0f

    /**
     * Created in initDecoder, fed by the feeder thread, and stopped and released in onDestroy.
     */
    private var decoderCodec: MediaCodec? = null
    private var contextWeakReference: WeakReference<Context?>? = null
    /**
     * Set by quit and cleared by launchCamera; the feeder thread, the data-channel callback and
     * the codec output callback all read it to stop work.
     */
    private var needQuit = false
    /**
     * Sent to the peer in the start request, width at offset 4 and height at offset 8.
     */
    private var desiredWidth = 1080
    private var desiredHeight = 720
    /**
     * Video and microphone packets use separate parsers so each keeps its own reassembly state; a
     * null result from insertPacket is treated as nothing to pass on yet.
     */
    private val videoRtcNaluPacketParser = NaluPacketParser(null, null)
    private val pcMicrophoneRtcNaluPacketParser = NaluPacketParser(null, null)

    /**
     * Each private snapshot state backs a plain public property, so composables reading the
     * property recompose when it is set.
     */
    private val videoViewXState = mutableFloatStateOf(0f)
    var videoViewX: Float
        get() = videoViewXState.floatValue
        set(value) { videoViewXState.floatValue = value }

    private val videoViewYState = mutableFloatStateOf(0f)
    var videoViewY: Float
        get() = videoViewYState.floatValue
        set(value) { videoViewYState.floatValue = value }

    private val videoViewWidthState = mutableFloatStateOf(100f)
    var videoViewWidth: Float
        get() = videoViewWidthState.floatValue
        set(value) { videoViewWidthState.floatValue = value }

    private val videoViewHeightState = mutableFloatStateOf(100f)
    var videoViewHeight: Float
        get() = videoViewHeightState.floatValue
        set(value) { videoViewHeightState.floatValue = value }

    /**
     * Zoom starts at scale 1 with zero offsets; this class only stores these values.
     */
    private val zoomScaleState = mutableFloatStateOf(1f)
    var zoomScale: Float
        get() = zoomScaleState.floatValue
        set(value) { zoomScaleState.floatValue = value }
    private val zoomOffsetXState = mutableFloatStateOf(0f)
    var zoomOffsetX: Float
        get() = zoomOffsetXState.floatValue
        set(value) { zoomOffsetXState.floatValue = value }
    private val zoomOffsetYState = mutableFloatStateOf(0f)
    var zoomOffsetY: Float
        get() = zoomOffsetYState.floatValue
        set(value) { zoomOffsetYState.floatValue = value }

    /**
     * Created when the peer sends the microphone audio format, and dropped when the peer reports
     * the microphone stopped.
     */
    private var pcMicrophone: Audio? = null
    private val pcMicrophoneStreamingState = mutableStateOf(false)
    var isPCMicrophoneStreaming: Boolean
        get() = pcMicrophoneStreamingState.value
        set(value) { pcMicrophoneStreamingState.value = value }

    /**
     * Monitor that quit waits on, for at most 5 seconds, until the peer confirms the camera stop.
     */
    private val stopReceivedNotify = Object()

    /**
     * Holds a string resource id, where 0 means no error; quit sends its stop requests only while
     * this is 0.
     */
    private val errorMessageState = mutableIntStateOf(0)
    var errorMessage: Int
        get() = errorMessageState.intValue
        set(value) { errorMessageState.intValue = value }

    private val isStreamActiveState = mutableStateOf(false)
    var isStreamActive: Boolean
        get() = isStreamActiveState.value
        set(value) { isStreamActiveState.value = value }

    /**
     * Raw video packets, with the type byte removed, wait here until the feeder thread hands them
     * to the parser.
     */
    private val videoNalQueue = LinkedBlockingDeque<ByteArray>()
    /**
     * Free decoder input-buffer indexes, offered by onInputBufferAvailable and taken by the feeder
     * thread.
     */
    private val inputIndexQueue = LinkedBlockingDeque<Int>()
    private val decodeThreadQuitNotify = Object()
    /**
     * Number of running feeder threads, guarded by decodeThreadQuitNotify; quit blocks until it is
     * back to 0.
     */
    private var feederThreads = 0

    /**
     * Dispatches on the first byte of each message; for control types 3 and 2, the second byte
     * selects the sub-command.
     */
    private val dataChannelEvent = object : PeerConnectionClient.DataChannelEvent {
        override fun onMessage(data: ByteBuffer) {
            val controlType = data.get(0).toInt()
            // camera video data
            if (controlType == 8) {
                if (!needQuit) {
                    // Copies everything after the type byte from the backing array. For example,
                    // position 0 and remaining 1001 give 1000 bytes taken from array index 1.
                    val nalData = ByteArray(data.remaining() - 1)
                    System.arraycopy(data.array(), data.position() + 1, nalData, 0, nalData.size)
                    videoNalQueue.offer(nalData)
                }
            // camera control
            } else if (controlType == 3) {
                // Sub-command 0 marks the stream active and starts a feeder thread; each such
                // message starts another thread and raises the count.
                when (data.get(1).toInt()) {
                    0 -> {
                        isStreamActive = true
                        synchronized(decodeThreadQuitNotify) {
                            feederThreads++
                        }
                        thread(start = true) {
                            while (!needQuit) {
                                // The 100 ms timeouts here and below let the loop notice needQuit
                                // within about that time, even when no data arrives.
                                val idx = inputIndexQueue.pollFirst(100, TimeUnit.MILLISECONDS) ?: continue
                                if (needQuit) break
                                var inputBuffer = false
                                // One input index is held until some parsed buffer has been queued
                                // into it. Packets for which the parser returns null are used up
                                // without consuming the index.
                                while (!inputBuffer && !needQuit) {
                                    val naluData = videoNalQueue.pollFirst(100, TimeUnit.MILLISECONDS) ?: continue
                                    val buffer = videoRtcNaluPacketParser.insertPacket(naluData, 0, naluData.size)
                                    if (buffer != null && decoderCodec != null) {
                                        try {
                                            val byteBuffer = decoderCodec?.getInputBuffer(idx)
                                            if (byteBuffer != null) {
                                                byteBuffer.position(0)
                                                // Copies from the parsed buffer's position for its
                                                // remaining length, then queues it with presentation
                                                // time 0 and no flags.
                                                byteBuffer.put(buffer.array(), buffer.position(), buffer.remaining())
                                                decoderCodec?.queueInputBuffer(idx, 0, buffer.remaining(), 0, 0)
                                                inputBuffer = true
                                            }
                                        } catch (e: IllegalStateException) {
                                            // An IllegalStateException from a stopped codec is
                                            // logged; the same index is kept and the next packet
                                            // is tried.
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                            // Clearing both queues keeps stale indexes from the old codec and old
                            // packets out of the next session.
                            inputIndexQueue.clear()
                            videoNalQueue.clear()
                            // The decrement and notifyAll happen under the lock, so quit's wait
                            // loop sees the new count.
                            synchronized(decodeThreadQuitNotify) {
                                feederThreads--
                                decodeThreadQuitNotify.notifyAll()
                            }
                        }
                    }

                    // Sub-commands 2, 1 and 4 only publish an error string id for the UI.
                    2 -> errorMessage = R.string.msg_error

                    1 -> errorMessage = R.string.camera_in_use

                    4 -> errorMessage = R.string.no_camera_found

                    // Sub-command 3 is the peer's confirmation that the stream stopped.
                    3 -> {
                        isStreamActive = false
                        // Wakes quit(), which waits for this confirmation of the stop request.
                        synchronized(stopReceivedNotify) {
                            stopReceivedNotify.notify()
                        }
                    }
                }
            // audio control
            } else if (controlType == 2) {
                when (data.get(1).toInt()) {
                    //设备音频格式
                    7 -> {
                        if (pcMicrophone == null) {
                            pcMicrophone = Audio()
                        }
                        // Format bytes begin at array index 2, after the type and sub-command
                        // bytes, with length remaining minus 2.
                        pcMicrophone?.setAudioFormat(
                            data.array(),
                            2,
                            data.remaining() - 2
                        )
                        //ACK
                        val msg = byteArrayOf(
                            PeerConnectionClient.RTC_RQ_AUDIO,
                            PeerConnectionClient.RTC_RQ_AUDIO_MICROPHONE_START
                        )
                        // Acknowledges the format by asking the peer to start the microphone;
                        // streaming is flagged only when sub-command 11 arrives.
                        MoApplication.peerConnectionClient?.sendToMBusChannel(msg)
                    }

                    11 -> {
                        pcMicrophone?.startLoopBack(true)
                        isPCMicrophoneStreaming = true
                    }

                    9 -> {
                        // Stops playback and discards the Audio instance, so the next format
                        // message creates a fresh one.
                        pcMicrophone?.stopLoopback()
                        pcMicrophone = null
                        isPCMicrophoneStreaming = false
                    }

                    8,
                    13,
                    12,
                    14,
                    -> {
                        // These sub-commands only clear the flag and leave pcMicrophone in place.
                        isPCMicrophoneStreaming = false
                    }
                }
            // PC microphone audio data
            } else if (controlType == 15) {
                if (!needQuit) {
                    // Type 15 payloads start after the type byte; a complete buffer is written to
                    // the Audio instance from array index 0 with its remaining length.
                    val buffer = pcMicrophoneRtcNaluPacketParser.insertPacket(
                        data.array(),
                        1,
                        data.remaining() - 1
                    )
                    if (buffer != null) {
                        pcMicrophone?.writeOpusAudioData(buffer.array(), buffer.remaining())
                    }
                }
            }
        }

        override fun onDisconnected() {
            super.onDisconnected()
        }
    }

    /**
     * Builds an AVC format at 640x320 and finds a matching decoder. The real frame size comes
     * later from onOutputFormatChanged. The callback is set before configure, as MediaCodec
     * requires for asynchronous mode. Returns true only once the codec has started; any exception
     * sets an error and calls quit.
     */
    private fun initDecoder(surface: SurfaceTexture): Boolean {
        var result = false
        val decodeTime = 1000

        val format = MediaFormat.createVideoFormat("video/avc", 640, 320)
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        format.setInteger(MediaFormat.KEY_OPERATING_RATE, decodeTime)
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0)

        val codecName = MediaCodecList(MediaCodecList.ALL_CODECS)
            .findDecoderForFormat(format)
        try {
            if (codecName != null) {
                decoderCodec = MediaCodec.createByCodecName(codecName)
                decoderCodec?.setCallback(object : MediaCodec.Callback() {
                    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                        inputIndexQueue.offer(index)
                    }

                    override fun onOutputBufferAvailable(
                        codec: MediaCodec,
                        index: Int,
                        info: MediaCodec.BufferInfo,
                    ) {
                        try {
                            // While quitting, output buffers are released without rendering.
                            if (needQuit) {
                                codec.releaseOutputBuffer(index, false)
                                return
                            }
                            // Releasing with a timestamp renders the frame to the surface at the
                            // current time.
                            codec.releaseOutputBuffer(index, System.nanoTime())
                        } catch (e: CodecException) {
                            try {
                                codec.releaseOutputBuffer(index, false)
                            } catch (e: Exception) {
                            }
                        } catch (e: IllegalStateException) {
                        }
                    }

                    // The error is set before quit, so quit skips the stop request to the peer.
                    override fun onError(codec: MediaCodec, e: CodecException) {
                        errorMessage = R.string.msg_error
                        quit()
                    }

                    override fun onOutputFormatChanged(
                        codec: MediaCodec,
                        newFormat: MediaFormat,
                    ) {
                        videoResolutionWidth = newFormat.getInteger(MediaFormat.KEY_WIDTH)
                        if (
                            newFormat.containsKey("crop-left")
                            && newFormat.containsKey("crop-right")
                        ) {
                            // Crop bounds are inclusive: crop-left 0 and crop-right 1919 give a
                            // width of 1920.
                            videoResolutionWidth = (
                                newFormat.getInteger("crop-right")
                                + 1
                                - newFormat.getInteger("crop-left")
                            )
                        }
                        videoResolutionHeight = newFormat.getInteger(MediaFormat.KEY_HEIGHT)
                        if (
                            newFormat.containsKey("crop-top")
                            && newFormat.containsKey("crop-bottom")
                        ) {
                            // With crop-top 0 and crop-bottom 1079, the height is 1080.
                            videoResolutionHeight = (
                                newFormat.getInteger("crop-bottom")
                                + 1
                                - newFormat.getInteger("crop-top")
                            )
                        }
                        resizeVideoView()
                    }
                })
                try {
                    // On a CodecException, configure is tried once more with the same arguments.
                    decoderCodec?.configure(format, Surface(surface), null, 0)
                } catch (e: CodecException) {
                    decoderCodec?.configure(format, Surface(surface), null, 0)
                }
                decoderCodec?.start()
                result = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errorMessage = R.string.msg_error
            quit()
        }
        return result
    }

    /**
     * Writes a JPEG of the current view to the external cache screenshots folder, copies it with
     * MFile.copyFileToPictures, then reports where it went. Any Throwable is logged, and onResult
     * is not called.
     */
    fun takeScreenshot(context: Context, onResult: (String) -> Unit) {
        val videoTextureView = videoTextureViewWeakReference.get() ?: return

        val currentTime = Date()
        // The timestamp pattern becomes the file name.
        val format = DateFormat.format("yyyy-MM-dd_hh:mm:ss", currentTime)

        try {
            val baseFilePath =
                context.externalCacheDir?.absolutePath +
                        "/" +
                        Environment.DIRECTORY_SCREENSHOTS +
                        "/"
            val filePath = "$baseFilePath$format.jpg"
            MFile.ensureDir(
                context.externalCacheDir?.absolutePath +
                        "/" +
                        Environment.DIRECTORY_SCREENSHOTS +
                        "/"
            )
            val bitmap: Bitmap? = videoTextureView.getBitmap()
            val file = File(filePath)
            val fOut = FileOutputStream(file)
            try {
                bitmap?.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    fOut
                )
                fOut.flush()
            } finally {
                // The stream is closed even if compress throws.
                fOut.close()
            }

            MFile.copyFileToPictures(Environment.DIRECTORY_SCREENSHOTS, context, file)
            onResult(
                context.resources.getString(R.string.screenshot_savedto)
                        + Environment.DIRECTORY_PICTURES + "/" + Environment.DIRECTORY_SCREENSHOTS + "/",
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on an IO coroutine, so the caller returns at once. needQuit is set first so feeder
     * threads start exiting. If no confirmation comes within 5000 ms, the wait simply ends, and
     * then the coroutine waits without a limit for the feeder count to reach 0.
     */
    fun quit() {
        CoroutineScope(Dispatchers.IO).launch {
            needQuit=true

            // Notify server to stop camera streaming
            val peerConnectionClient = MoApplication.peerConnectionClient
            if (peerConnectionClient != null
                && peerConnectionClient.isConnected
                && errorMessage == 0
            ) {
                peerConnectionClient.sendToMBusChannel(
                    byteArrayOf(
                        PeerConnectionClient.RTC_RQ_CAMERA,
                        PeerConnectionClient.RTC_RQ_CAMERA_STOP
                    )
                )
                // The microphone stop request is also sent when microphone streaming is on.
                if (isPCMicrophoneStreaming) {
                    val msg = byteArrayOf(PeerConnectionClient.RTC_RQ_AUDIO, PeerConnectionClient.RTC_RQ_AUDIO_MICROPHONE_STOP)
                    peerConnectionClient.sendToMBusChannel(msg)
                }

                synchronized(stopReceivedNotify) {
                    stopReceivedNotify.wait(5000)
                }
            }

            synchronized(decodeThreadQuitNotify) {
                while (feederThreads > 0) {
                    decodeThreadQuitNotify.wait()
                }
            }
        }
    }

    /**
     * Only sends requests; isPCMicrophoneStreaming changes only when the peer replies. Asking for
     * the format leads to audio sub-command 7, then a start acknowledgment, then sub-command 11.
     */
    fun toggleRemoteMicrophone() {
        if (isPCMicrophoneStreaming) {
            val msg = byteArrayOf(PeerConnectionClient.RTC_RQ_AUDIO, PeerConnectionClient.RTC_RQ_AUDIO_MICROPHONE_STOP)
            MoApplication.peerConnectionClient?.sendToMBusChannel(msg)
        } else {
            val requestMsg = byteArrayOf(
                PeerConnectionClient.RTC_RQ_AUDIO,
                PeerConnectionClient.RTC_RQ_AUDIO_MICROPHONE_GET_FORMAT
            )
            MoApplication.peerConnectionClient?.sendToMBusChannel(requestMsg)
        }
    }

    /**
     * Resets the quit and active flags before creating the decoder. isStreamActive becomes true
     * only when the peer answers with control type 3, sub-command 0. Any failure leaves an error
     * id.
     */
    fun launchCamera(surfaceTexture: SurfaceTexture) {
        needQuit = false
        isStreamActive = false
        try {
            if (initDecoder(surfaceTexture)) {
                // Launch a coroutine for non-blocking message sending
                CoroutineScope(Dispatchers.IO).launch {
                    // The 12-byte request holds four fixed header bytes, then the width at offset
                    // 4 and the height at offset 8, written by HelperClass.intToByteArray.
                    val controlMsg = ByteArray(12)
                    controlMsg[0] = 3
                    controlMsg[1] = 0
                    controlMsg[2] = 0
                    controlMsg[3] = 1
                    HelperClass.intToByteArray(
                        desiredWidth,
                        controlMsg,
                        4
                    )
                    HelperClass.intToByteArray(
                        desiredHeight,
                        controlMsg,
                        8
                    )
                    MoApplication.peerConnectionClient?.sendToMBusChannel(controlMsg)
                }
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        errorMessage = R.string.msg_error
    }

    /**
     * Fits the video inside the container while keeping its aspect ratio, and centres it on the
     * free axis. For example, 1920x1080 in a 1000x1000 container gives width 1000, height 562.5
     * and y 218.75. A 720x1280 video in the same container gives height 1000, width 562.5 and x
     * 218.75.
     */
    fun resizeVideoView() {
        if (videoResolutionWidth != 0 && videoResolutionHeight != 0) {
            val containerW = containerWidth
            val containerH = containerHeight

            // container size not known yet
            if ( containerW == 0f || containerH == 0f) {
                return
            }

            //if video ratio is larger
            if (videoResolutionWidth.toFloat() / videoResolutionHeight >= containerW / containerH) {
                videoViewWidth = containerW
                videoViewHeight = videoViewWidth / (videoResolutionWidth.toFloat() / videoResolutionHeight)
                videoViewX = 0f
                videoViewY = (containerHeight - videoViewHeight) * 0.5f
            } else {
                videoViewHeight = containerH
                videoViewWidth = videoViewHeight * (videoResolutionWidth.toFloat() / videoResolutionHeight)
                videoViewX = (containerWidth - videoViewWidth) * 0.5f
                videoViewY = 0f
            }
        }
    }

    /**
     * Registering the listener must happen before launchCamera; otherwise the peer's start
     * confirmation never reaches dataChannelEvent.
     */
    fun onCreate(context: Context) {
        contextWeakReference = WeakReference(context)
        val peerConnectionClient = MoApplication.peerConnectionClient
        peerConnectionClient?.addDataChannelEvent(dataChannelEvent)
    }

    /**
     * quit returns before its coroutine runs, so the codec stop and release below do not wait for
     * it. A stop failure is logged, and release is still called.
     */
    fun onDestroy() {
        quit()
        MoApplication.peerConnectionClient?.removeDataChannelEvent(dataChannelEvent)

        pcMicrophone?.stopLoopback()
        pcMicrophone = null

        try {
            decoderCodec?.stop()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        decoderCodec?.release()
    }
}
