/*
 * Runs a foreground service that mirrors the screen and captures device playback audio or the
 * microphone, then streams them to a peer through the projector's PeerConnectionClient.
 * startProjection stores the projection grant and sends a launch request. Replies arrive in
 * dataChannelEvent, which answers with the wanted functions, builds the video encoder and virtual
 * display, asks for one audio stream per capture, and starts each AudioCapture once the peer
 * returns its stream id. Encoder output and captured audio pass through NaluWrapper instances
 * whose callbacks prefix a command header and send each packet. Teardown goes through
 * stopProjection, which lets one stop run at a time and clears the process-wide projecting flag.
 */
package com.zenrimex.core.ui.projector

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.Surface
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService

import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.network.NotificationHelper
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.ByteArrayEx
import com.zenrimex.utilities.ByteArrayEx.Companion.toByteArray
import com.zenrimex.utilities.ByteArrayEx.Companion.toByteArrayLE
import com.zenrimex.utilitytools.AudioCapture
import com.zenrimex.utilitytools.NaluWrapper

import java.nio.ByteBuffer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreenProjectorService : LifecycleService() {

    /**
     * The projecting flag lives in the companion, so it is one value for the whole process, not
     * one per service instance. The function-set reply sets it before building the pipeline, and
     * failures or stopProjectorRTC clear it.
     */
    companion object {
        private const val TAG = ""

        /**
         * Track if the System is Projecting an Image to Any Client
         */
        private var projecting = false

        fun isProjecting(): Boolean {
            return projecting
        }

        fun setProjecting(projecting: Boolean) {
            Companion.projecting = projecting
        }
    }

    /**
     * onServiceStarted fires after startForeground in onStartCommand. onStarted reports the result
     * of the setup after the function-set reply, or after the audio format fallback. onStopped
     * fires at the end of the teardown coroutine on the main thread.
     */
    interface ProjectorStateListener {
        fun onServiceStarted()
        fun onStarted(isSuccess: Boolean)
        fun onStopped()
    }

    /**
     * A bound client gets the service object itself, so it can set the capture flags and the
     * listener and call startProjection directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): ScreenProjectorService = this@ScreenProjectorService
    }

    /**
     * Each capture is non-null only while it runs, and each counts toward the isProjecting
     * property. The reply-5 branch creates them, and cleanUpCodec or the OPUS fallback releases
     * them.
     */
    var audioPlaybackCapture: AudioCapture? = null
    var audioInputCapture: AudioCapture? = null
    var isLandscape: Boolean = false

    /**
     * These flags are read at several points: in onStartCommand to pick the foreground service
     * type, in the reply-0 branch to list the requested functions, and in the reply-2 and reply-5
     * branches to decide what to build.
     */
    var enableCaptureScreen: Boolean = true
    var enableCaptureAudioPlayback: Boolean = true
    var enableCaptureAudioInput: Boolean = false

    /**
     * Each array holds the 4-byte stream id that the peer returned in a reply-5 message. The
     * matching audio callback copies it into every packet of that stream.
     */
    var playbackAudioStreamIdArray = ByteArray(4)
    var inputAudioStreamIdArray = ByteArray(4)

    var mediaProjectionManager: MediaProjectionManager? = null
        private set

    /**
     * The command id stays all zero until launchProjectorRTC writes 1 into it with toByteArrayLE.
     */
    val mdcCmdVideoStream: ByteArray = ByteArray(2)
    /**
     * This buffer is reused for every packet. The + concatenation copies it into a new array, so
     * overwriting it for the next packet does not change one already built.
     */
    var videoNaluLenLE = ByteArray(4)

    /**
     * A video packet is the two request bytes, the 2-byte command id, a 4-byte length, then the
     * NAL unit. For example, a 1000-byte unit gives a length field of 1000 and a 1008-byte send.
     */
    val videoNaluWrapper = NaluWrapper(object : NaluWrapper.NaluEvent {
        override fun onGotNaluPacket(nalu: ByteArray, length: Int): Int {
            // When no projector client exists, the packet is dropped and 1 is returned instead of
            // 0.
            val pp = MoApplication.getPeerConnectionClientForProjector() ?: return 1
            length.toByteArrayLE(videoNaluLenLE)
            pp.sendToMBusChannel(byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_CMD) + mdcCmdVideoStream + videoNaluLenLE + nalu, length + 8)
            return 0
        }
    })

    /**
     * launchProjectorRTC writes command id 6 here, and both audio streams share it. The stream id
     * placed after the length keeps the two streams apart.
     */
    val mdcCmdAudioStream: ByteArray = ByteArray(2)

    var audioPlayBackNaluLenLE = ByteArray(4)

    /**
     * For audio, the length field counts the 4-byte stream id plus the data. For example, 500
     * bytes of encoded audio gives a field of 504 and 2+2+4+4+500 = 512 bytes sent.
     */
    private val audioPlayBackNaluWrapper = NaluWrapper(object : NaluWrapper.NaluEvent {
        override fun onGotNaluPacket(nalu: ByteArray, length: Int): Int {
            val pp = MoApplication.getPeerConnectionClientForProjector() ?: return 1
            (length + 4).toByteArrayLE(audioPlayBackNaluLenLE)
            pp.sendToMBusChannel(
                    byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_CMD) + mdcCmdAudioStream + audioPlayBackNaluLenLE + playbackAudioStreamIdArray + nalu,
                    length + 12
            )
            return 0
        }
    })
    var audioInputNaluLenLE = ByteArray(4)
    /**
     * This wrapper is built the same way as the playback wrapper but uses inputAudioStreamIdArray,
     * so microphone packets carry the id of the second stream.
     */
    private val audioInputNaluWrapper = NaluWrapper(object : NaluWrapper.NaluEvent {
        override fun onGotNaluPacket(nalu: ByteArray, length: Int): Int {
            val pp = MoApplication.getPeerConnectionClientForProjector() ?: return 1
            (length + 4).toByteArrayLE(audioInputNaluLenLE)
            pp.sendToMBusChannel(
                    byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_CMD) + mdcCmdAudioStream + audioInputNaluLenLE + inputAudioStreamIdArray + nalu,
                    length + 12
            )
            return 0
        }
    })


    /**
     * The default of 44100 goes with ADPCM. onCreate raises it to 48000 when it switches to OPUS,
     * and the OPUS failure fallback in the reply-5 branch sets both back.
     */
    var optimalSampleRate = 44100
    private var projectorStateListener: ProjectorStateListener? = null
    private var audioOutputFormat = AudioCapture.OutputAudioFormat.ADPCM


    /**
     * screenRatio scales the display size and density in setUpMediaProjection. The three
     * projection values below are only defaults until that method overwrites them.
     */
    private var screenRatio: Float = 1f
    private var projectionWidth = 360
    private var projectionHeight = 640
    private var projectionDensity = 480

    private val localBinder = LocalBinder()

    private var inputSurface: Surface? = null
    private var mediaProjection: MediaProjection? = null
    /**
     * resultCode and resultData hold the MediaProjection grant passed to startProjection. Every
     * setUpMediaProjection call reads them, including the retry in the audio fallback.
     */
    private var resultCode: Int = 0
    private var resultData: Intent? = null
    private var videoEncoderCodec: MediaCodec? = null
    private var virtualDisplay: VirtualDisplay? = null

    /**
     * stopProjection sets this guard, and the last step of the teardown coroutine clears it.
     * Repeated stop calls from the codec error, projection stop or disconnect handlers are ignored
     * in between.
     */
    private var isStoppingProjection = false


    fun setProjectorStateListener(projectorStateListener: ProjectorStateListener) {
        this.projectorStateListener = projectorStateListener
    }

    /**
     * This subtracts the remainder to round down to an even value, for example 1053 becomes 1052
     * and 540 stays 540.
     */
    private fun ensureEven(value: Int): Int = value - (value % 2)

    /**
     * @param width Int
     * @param height Int
     * @return Int
     */
    private fun bitrateCalculate(width: Int, height: Int): Int {
        // The bitrate scales linearly with the pixel count. For example, 1080x1920 gives 2073600 /
        // 2073600 * 10000000 = 10,000,000, and 720x1280 gives 921600 / 2073600 * 10000000 ≈
        // 4,444,444.
        return (width * height / 2073600.0 * 10000000).toInt()
    }

    /**
     * Check if the projection is active.
     */
    val isProjecting: Boolean
        get() = videoEncoderCodec != null || audioPlaybackCapture != null || audioInputCapture != null

    /**
     * OPUS is chosen only if a projector client already exists when the service is created and
     * reports OPUS support. Otherwise the ADPCM default and 44100 remain.
     */
    override fun onCreate() {
        super.onCreate()

        if (MoApplication.getPeerConnectionClientForProjector()?.hostCanHandleOPUS() == true) {
            audioOutputFormat = AudioCapture.OutputAudioFormat.OPUS
            optimalSampleRate = 48000
        }

        mediaProjectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "screen projector service onDestroy")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A sticky service restarted by the system gets a null intent, and here that stops the
        // service instead of running without a projection grant.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        } else {
            // This assigns the application-wide connect handler, so it replaces whatever was
            // stored there. A Disconnected state tears down without sending a stop request.
            MoApplication.onConnectStateChange = {
                Log.e(TAG, "onConnectStateChange $it")
                if (it == ConnectState.Disconnected) {
                    stopProjection(false)
                }
            }

            // Tapping the notification opens ProjectorActivity. FLAG_IMMUTABLE meets the platform
            // rule that PendingIntents state their mutability on newer Android versions.
            val pendingIntent: PendingIntent =
                Intent(this, ProjectorActivity::class.java).let { notificationIntent ->
                    PendingIntent.getActivity(
                        this,
                        0,
                        notificationIntent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                }

            val notification =
                NotificationHelper.serviceBuilder(
                    context = this,
                    channelId = NotificationHelper.createChannel(
                        context = this,
                        channelId = NotificationHelper.projectorChannelId(this),
                        channelName = getString(R.string.notif_channel_projector),
                        importance = NotificationManager.IMPORTANCE_LOW
                    )
                )
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentTitle(getText(R.string.projector_running))
                    .setContentText(getText(R.string.tap_open))
                    .setContentIntent(pendingIntent)
                    .build().apply {
                        // Ongoing and not clearable by the user
                        this.flags = Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT
                    }

            // From Android Q on, the foreground type passed here must match the work done. If
            // neither screen nor playback is captured, only the microphone is used, and the
            // microphone type constant exists from R on. Otherwise the media projection type is
            // declared, ahead of the getMediaProjection call that setUpMediaProjection makes
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!enableCaptureScreen && !enableCaptureAudioPlayback) {
                    // No media projection needed, only the microphone may be captured
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        startForeground(
                            2017,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        )
                    } else {
                        startForeground(2017, notification)
                    }
                } else {
                    startForeground(
                        2017,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                    )
                }
            } else {
                startForeground(2017, notification)
            }
            // The listener is notified only when an intent arrived. A listener set after this
            // point misses the call.
            projectorStateListener?.onServiceStarted()

        }
        // This returns START_STICKY for a non-null intent, so a killed service is restarted and
        // then takes the null-intent branch above.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        Log.e(TAG, "ScreenProjectorService onBind")
        return localBinder
    }

    /**
     * @param resultCode Int
     * @param resultData Intent?
     * @return Boolean
     */
    private fun setUpMediaProjection(resultCode: Int, resultData: Intent?): Boolean {
        // A missing grant makes the method return false, and the reply-2 branch turns that into
        // onStarted(false) and a stop.
        if (resultData == null) {
            return false
        }

        // Once a projection exists, later calls return at once. For example, the playback path
        // after the screen path reuses the projection and does not build a second encoder.
        if (mediaProjection != null) {
            return true
        }
        try {
            val mediaProjection = mediaProjectionManager?.getMediaProjection(resultCode, resultData)
                ?: return false
            this.mediaProjection = mediaProjection

            // The size comes from the display metrics times screenRatio, made even. With a
            // 1080x2340 display and ratio 0.45, width = 486 and height = 1053 → 1052.
            var width = ensureEven((resources.displayMetrics.widthPixels * screenRatio).toInt())
            var height = ensureEven((resources.displayMetrics.heightPixels * screenRatio).toInt())

            // The orientation sets which side becomes the width. In that example, landscape gives
            // 1052x486 and portrait gives 486x1052, whatever order the metrics reported.
            if (isLandscape) {
                projectionWidth = if (width > height) width else height
                projectionHeight = if (width > height) height else width
            } else {
                projectionWidth = if (width > height) height else width
                projectionHeight = if (width > height) width else height
            }

            //check if device support encode this resolution
            val tempEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            try {
                val capabilities =
                    tempEncoder.codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                val videoCapabilities = capabilities.videoCapabilities
                projectionWidth = projectionWidth.coerceIn(
                    videoCapabilities.supportedWidths.lower,
                    videoCapabilities.supportedWidths.upper
                )
                projectionWidth = ensureEven(projectionWidth)
                projectionHeight = projectionHeight.coerceIn(
                    videoCapabilities.supportedHeights.lower,
                    videoCapabilities.supportedHeights.upper
                )
                projectionHeight = ensureEven(projectionHeight)
            } finally {
                tempEncoder.release()
            }


            // The density is scaled by the same ratio, for example 480 dpi * 0.5 = 240.
            projectionDensity = ensureEven((resources.displayMetrics.densityDpi * screenRatio).toInt())


            var bitrate = bitrateCalculate(projectionWidth, projectionHeight)
            Log.e(
                TAG,
                "setUpMediaProjection: screenRatio = $screenRatio, width = $projectionWidth," +
                        " height = $projectionHeight, density = $projectionDensity"
            )

            // The encoder is configured for 60 frames per second, with one key frame requested
            // every second through KEY_I_FRAME_INTERVAL, which is measured in seconds.
            val frameRate = 60

            val format =
                MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC,
                    projectionWidth,
                    projectionHeight
                )
            // COLOR_FormatSurface is the color format an encoder needs when its input comes from
            // createInputSurface rather than from byte buffers.
            format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)

            videoEncoderCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)

            // Installing the callback before configure puts the codec in asynchronous mode. Its
            // input comes from the surface, so onInputBufferAvailable does nothing beyond logging.
            videoEncoderCodec?.setCallback(object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                    Log.e(TAG, "onInputBufferAvailable: $codec")
                }

                override fun onOutputBufferAvailable(
                        codec: MediaCodec,
                        index: Int,
                        info: MediaCodec.BufferInfo
                ) {
                    // The limit is set before the position so the position never exceeds the
                    // limit. The bytes are copied into a new array because the buffer goes back to
                    // the codec right after.
                    codec.getOutputBuffer(index)?.apply {
                        limit(info.offset + info.size)
                        position(info.offset)
                        val size = info.size
                        val data = ByteArray(size)
                        get(data, 0, size)
                        videoNaluWrapper.feed(data)
                    }
                    // The output buffer is released even when getOutputBuffer returns null.
                    // Otherwise the encoder runs out of output buffers and stops.
                    codec.releaseOutputBuffer(index, false)
                }

                // A codec error stops the projection and sends a stop request to the peer. It also
                // releases the codec here and shows the codec's diagnostic string in a toast.
                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    Log.e(TAG, "onError: $e")
                    stopProjection(true)
                    videoEncoderCodec?.release()
                    videoEncoderCodec = null
                    Toast.makeText(
                            this@ScreenProjectorService,
                            e.diagnosticInfo,
                            Toast.LENGTH_SHORT
                    ).show()
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    Log.e(TAG, "onOutputFormatChanged: $format")
                }
            })
            // The encoder must be configured, then have its input surface created, then be
            // started, in that order, and setUpVirtualDisplay later renders into this surface.
            videoEncoderCodec?.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

            inputSurface = videoEncoderCodec?.createInputSurface()
            videoEncoderCodec?.start()
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "MediaCodec configure failed: unsupported format (width=$projectionWidth, height=$projectionHeight)", e)
            return false
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * This runs on the main thread and returns false when no projection exists or no display was
     * created.
     */
    private suspend fun setUpVirtualDisplay(): Boolean {
        withContext(Dispatchers.Main) {
            mediaProjection?.apply {
                // The callback is registered before createVirtualDisplay, which Android 14 and
                // later require. When the system ends the projection, onStop tears down and
                // notifies the peer.
                registerCallback(
                        object : MediaProjection.Callback() {
                            override fun onStop() {
                                super.onStop()
                                Log.e(TAG, "MediaProjection onStop")
                                stopProjection(true)
                            }
                        },
                        null
                )
                // AUTO_MIRROR makes the virtual display mirror the default display's content into
                // the encoder's input surface at the computed size and density.
                virtualDisplay = createVirtualDisplay(
                        "ZenrimexProjectorDisplay",
                        projectionWidth,
                        projectionHeight,
                        projectionDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        inputSurface,
                        null,
                        null
                )
            }
        }
        return virtualDisplay != null
    }


    /**
     * The cleanup runs in a main-thread coroutine, but the stop request below is sent on the
     * calling thread, so it can reach the peer before the cleanup has run.
     */
    private fun stopProjectorRTC(needSendRequest: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {

            // The virtual display, the encoder and the captures are released before the projection
            // they draw from is stopped.
            cleanUpCodec(true)

            releaseMediaProjection()
            setProjecting(false)
            Log.e(TAG, "stop Self")
            // STOP_FOREGROUND_REMOVE exists from N on, and the boolean overload covers older
            // versions. Both drop the foreground state and remove the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                stopForeground(true)
            }
            projectorStateListener?.onStopped()

            // The guard is cleared last, so a stopProjection call made anywhere during the
            // teardown is ignored.
            isStoppingProjection = false
        }
        MoApplication.getPeerConnectionClientForProjector()?.apply {
            if (needSendRequest) {
                sendToMBusChannel(byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_STOP))
            }
        }
    }

    /**
     * The AAC apply request is the two request bytes, command id 5, a length of 1 and the format
     * byte, 9 bytes in all. No rate or channel data follows.
     */
    fun sendApplyAACStreamCmd() {
        val pp = MoApplication.getPeerConnectionClientForProjector() ?: return

        val mdcCmdApplyAudioStream =
                ByteArray(2).also { 5.toUShort().toByteArrayLE(it) }
        val audioFmt: Byte = AudioCapture.OutputAudioFormat.AAC.id
        val dataLen = ByteArray(4).also { 1.toByteArrayLE(it) }
        val cmd: ByteArray = byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_CMD) + mdcCmdApplyAudioStream + dataLen + audioFmt
        pp.sendToMBusChannel(cmd)
    }

    /**
     * The OPUS apply payload is the format (1 byte), the sample rate (4), the channel count (1)
     * and the buffer size (4). That makes the length field 10 and the whole send 2+2+4+10 = 18
     * bytes.
     */
    fun sendApplyOPUSStreamCmd(sampleRate: Int, channelNum: Int) {
        val pp = MoApplication.getPeerConnectionClientForProjector() ?: return

        val mdcCmdApplyAudioStream =
                ByteArray(2).also { 5.toUShort().toByteArrayLE(it) }
        val audioFmt = byteArrayOf(AudioCapture.OutputAudioFormat.OPUS.id)
        val sampleRateByteArray =
                ByteArray(4).also { sampleRate.toByteArray(it) } //4
        val channelNumByteArray = byteArrayOf(channelNum.toByte()) //1
        var samplePerBuffer = ByteArray(4) // 4
        // The buffer field holds AudioRecord's minimum 16-bit PCM buffer size in bytes for the
        // given rate and channel mask. A channel count other than 1 or 2 leaves four zero bytes.
        when (channelNum) {
            1 -> {
                samplePerBuffer = ByteArray(4).also {
                    AudioRecord.getMinBufferSize(
                            sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT
                    ).toByteArray(it)
                }
            }
            2 -> {
                samplePerBuffer = ByteArray(4).also {
                    AudioRecord.getMinBufferSize(
                            sampleRate,
                            AudioFormat.CHANNEL_IN_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT
                    ).toByteArray(it)
                }
            }
        }

        val dataLen = ByteArray(4).also { 10.toByteArrayLE(it) } //4
        val cmd: ByteArray = byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_CMD) + mdcCmdApplyAudioStream + dataLen + audioFmt + sampleRateByteArray + channelNumByteArray + samplePerBuffer
        pp.sendToMBusChannel(cmd)
    }

    /**
     * This uses the same 18-byte layout as the OPUS request and differs only in the format id
     * byte.
     */
    fun sendApplyADPCMStreamCmd(sampleRate: Int, channelNum: Int) {
        val pp = MoApplication.getPeerConnectionClientForProjector() ?: return

        val mdcCmdApplyAudioStream =
                ByteArray(2).also { 5.toUShort().toByteArrayLE(it) }
        val audioFmt = byteArrayOf(AudioCapture.OutputAudioFormat.ADPCM.id)
        val sampleRateByteArray =
                ByteArray(4).also { sampleRate.toByteArray(it) } //4
        val channelNumByteArray = byteArrayOf(channelNum.toByte()) //1
        var samplePerBuffer = ByteArray(4) // 4
        when (channelNum) {
            1 -> {
                samplePerBuffer = ByteArray(4).also {
                    AudioRecord.getMinBufferSize(
                            sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT
                    ).toByteArray(it)
                }
            }
            2 -> {
                samplePerBuffer = ByteArray(4).also {
                    AudioRecord.getMinBufferSize(
                            sampleRate,
                            AudioFormat.CHANNEL_IN_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT
                    ).toByteArray(it)
                }
            }
        }

        val dataLen = ByteArray(4).also { 10.toByteArrayLE(it) } //4
        val cmd: ByteArray = byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_CMD) + mdcCmdApplyAudioStream + dataLen + audioFmt + sampleRateByteArray + channelNumByteArray + samplePerBuffer
        pp.sendToMBusChannel(cmd)
    }

    /**
     * The event is registered in launchProjectorRTC and removed in the reply-3 branch. Replies
     * drive the setup in the order 0, then 2, then one reply 5 per audio stream.
     */
    private val dataChannelEvent = object : PeerConnectionClient.DataChannelEvent {

        override fun onMessage(data: ByteBuffer) {

            val pp = MoApplication.getPeerConnectionClientForProjector() ?: return

            // Projector response: data[1] holds the status code
            if (data[0].toInt() == 10) {
                val controlCode = data[1].toInt()
                when (controlCode) {
                    // The reply is a function list: a count byte followed by ids, 4 for the screen
                    // and 3 for audio. Both enabled gives [2, 4, 3] with a length of 3, and screen
                    // only gives [1, 4] with a length of 2.
                    0 -> {
                        val mdcCmdSetProjectParam =
                                ByteArray(2).also { 0.toUShort().toByteArrayLE(it) }
                        // First byte counts the requested functions, followed by their ids
                        var projector = byteArrayOf(0)
                        if (enableCaptureScreen) {
                            projector[0]++
                            projector += 4.toByte()
                        }
                        if (enableCaptureAudioInput || enableCaptureAudioPlayback) {
                            projector[0]++
                            projector += 3.toByte()
                        }
                        val dataLenLE = ByteArray(4).also { projector.size.toByteArrayLE(it) }

                        val mdcCmdSetV1Param = byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_CMD) + mdcCmdSetProjectParam + dataLenLE + projector
                        pp.sendToMBusChannel(mdcCmdSetV1Param)
                        Log.e(TAG, "RTC_RP_PROJECT_STATUS_LAUNCH_SUCCESS")
                    }
                    2 -> {
                        Log.e(TAG, "RTC_RP_PROJECT_STATUS_FUNCTION_SET_SUCCESS")

                        CoroutineScope(Dispatchers.Main).launch {
                            // The shared flag is set before any suspend point, so a repeated reply
                            // 2 only reports onStarted(true) and builds nothing again.
                            if (!Companion.isProjecting()) {
                                projecting = true

                                var isSuccess = true
                                // The screen needs both the encoder setup and the virtual display,
                                // and a failure in either marks the start as failed.
                                if (enableCaptureScreen) {
                                    if (!setUpMediaProjection(resultCode, resultData)) {
                                        projecting = false
                                        isSuccess = false
                                    } else if (!setUpVirtualDisplay()) {
                                        projecting = false
                                        isSuccess = false
                                    }
                                }


                                // Playback capture needs the projection, so its apply request is
                                // sent only once setUpMediaProjection succeeds. The request's rate
                                // and channel fields follow the current output format.
                                if (enableCaptureAudioPlayback) {
                                    if (!setUpMediaProjection(resultCode, resultData)) {
                                        projecting = false
                                        isSuccess = false
                                    } else {
                                        when (audioOutputFormat) {
                                            AudioCapture.OutputAudioFormat.AAC -> {
                                                sendApplyAACStreamCmd()
                                            }
                                            AudioCapture.OutputAudioFormat.OPUS -> {
                                                sendApplyOPUSStreamCmd(optimalSampleRate, 2)
                                            }
                                            AudioCapture.OutputAudioFormat.ADPCM -> {
                                                sendApplyADPCMStreamCmd(optimalSampleRate, 2)
                                            }
                                        }
                                    }
                                }

                                // Microphone capture does not use the projection, so its apply
                                // request is sent without that check.
                                if (enableCaptureAudioInput) {
                                    when (audioOutputFormat) {
                                        AudioCapture.OutputAudioFormat.AAC -> {
                                            sendApplyAACStreamCmd()
                                        }
                                        AudioCapture.OutputAudioFormat.OPUS -> {
                                            sendApplyOPUSStreamCmd(optimalSampleRate, 1)
                                        }
                                        AudioCapture.OutputAudioFormat.ADPCM -> {
                                            sendApplyADPCMStreamCmd(optimalSampleRate, 1)
                                        }
                                    }
                                }

                                // A failed start reports false and then stops with a request to
                                // the peer. The results are posted as new main-thread coroutines
                                // rather than called inline.
                                if (isSuccess) {
                                    CoroutineScope(Dispatchers.Main).launch {
                                        projectorStateListener?.onStarted(true)
                                    }
                                } else {
                                    CoroutineScope(Dispatchers.Main).launch {
                                        projectorStateListener?.onStarted(false)
                                        stopProjection(true)
                                    }
                                }

                            } else {
                                CoroutineScope(Dispatchers.Main).launch {
                                    projectorStateListener?.onStarted(true)
                                }
                            }
                        }
                    }
                    // The event is unregistered before stopping, so later messages from the peer
                    // are not handled. No stop request is sent back.
                    3 -> {
                        Log.e(TAG, "RTC_RP_PROJECT_STATUS_STOPPED")
                        val pp = MoApplication.getPeerConnectionClientForProjector()
                        pp?.removeDataChannelEvent(this)
                        stopProjection(false)
                    }


                    // Each reply 5 starts at most one capture: playback first if it is enabled and
                    // not yet running, otherwise the microphone. This matches the order in which
                    // the reply-2 branch sends the apply requests.
                    5 -> {
                        Log.e(TAG, "RTC_RP_PROJECT_APPLY_AUDIO_STREAM_SUCCESS")
                        // Read now: the client reuses data's array for the next message.
                        val dataBuffer = data.array()

                        // The stream id is read at byte offset 2 of the message, right after the
                        // two header bytes.
                        val resultClientRequestId = ByteArrayEx.byteArrayToUInt(dataBuffer, 2)
                        CoroutineScope(Dispatchers.Main).launch {
                            // Without RECORD_AUDIO, no capture is started, no listener is called,
                            // and the stream stays applied but silent.
                            if (ActivityCompat.checkSelfPermission(
                                            this@ScreenProjectorService,
                                            Manifest.permission.RECORD_AUDIO
                                    ) !=
                                    PackageManager.PERMISSION_GRANTED
                            ) {

                                return@launch
                            }

                            try {
                                if (enableCaptureAudioPlayback && audioPlaybackCapture == null) {
                                    Log.e(TAG, "PLAYBACK " + "RTC_RP_PROJECT_APPLY_AUDIO_STREAM_SUCCESS, $resultClientRequestId")

                                    // If no projection exists, playback capture is skipped without
                                    // any callback.
                                    val mediaProjectionLocal = mediaProjection
                                    if(mediaProjectionLocal == null){
                                        return@launch
                                    }
                                    // The id is stored before start, so the first packet the
                                    // capture emits already carries it.
                                    resultClientRequestId.toByteArray(playbackAudioStreamIdArray)
                                    audioPlaybackCapture = AudioCapture(
                                        context = this@ScreenProjectorService,
                                        inputSource = AudioCapture.InputSource.PLAYBACK,
                                        outputFormat = audioOutputFormat,
                                        channelNum = 2,
                                        sampleRate = optimalSampleRate,
                                        mediaProjection = mediaProjectionLocal
                                    ).also {
                                        it.start(
                                            object : AudioCapture.CaptureListener {
                                                override fun onOutput(data: ByteArray, length: Int) {
                                                    // sliceArray copies only the valid bytes, so the
                                                    // wrapper never sees stale data past length.
                                                    audioPlayBackNaluWrapper.feed(data.sliceArray(0 until length))
                                                }
                                            }
                                        )
                                    }
                                } else if (enableCaptureAudioInput && audioInputCapture == null) {
                                    Log.e(TAG, "INPUT " + "RTC_RP_PROJECT_APPLY_AUDIO_STREAM_SUCCESS, $resultClientRequestId")
                                    resultClientRequestId.toByteArray(inputAudioStreamIdArray)
                                    audioInputCapture = AudioCapture(
                                        context = this@ScreenProjectorService,
                                        inputSource = AudioCapture.InputSource.MICROPHONE,
                                        outputFormat = audioOutputFormat,
                                        channelNum = 1,
                                        sampleRate = optimalSampleRate,
                                        mediaProjection = null
                                    ).also {
                                        it.start(
                                            object : AudioCapture.CaptureListener {
                                                override fun onOutput(data: ByteArray, length: Int) {
                                                    audioInputNaluWrapper.feed(data.sliceArray(0 until length))
                                                }
                                            }
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "UnsupportedOperationException encode audio in adpcm " + e.localizedMessage)
                                // OPUS falls back to ADPCM at 44100 Hz. After that the captures
                                // are dropped and the apply requests are sent again, so new
                                // reply-5 messages rebuild the captures in the new format.
                                if (audioOutputFormat == AudioCapture.OutputAudioFormat.OPUS) {
                                    audioOutputFormat = AudioCapture.OutputAudioFormat.ADPCM
                                    optimalSampleRate = 44100
                                } else {
                                    // Only OPUS has a fallback: applying the same stream again
                                    // would fail the same way, over and over
                                    return@launch
                                }

                                // Both captures are released and set to null, so the null checks
                                // above allow each one to be created again on the next reply 5.
                                audioPlaybackCapture?.apply {
                                    release()
                                    audioPlaybackCapture = null
                                }
                                audioInputCapture?.apply {
                                    release()
                                    audioInputCapture = null
                                }
                                var isSuccess = true
                                if (enableCaptureAudioPlayback) {
                                    if (!setUpMediaProjection(resultCode, resultData)) {
                                        projecting = false
                                        isSuccess = false
                                    } else {
                                        when (audioOutputFormat) {
                                            AudioCapture.OutputAudioFormat.AAC -> {
                                                sendApplyAACStreamCmd()
                                            }
                                            AudioCapture.OutputAudioFormat.OPUS -> {
                                                sendApplyOPUSStreamCmd(optimalSampleRate, 2)
                                            }
                                            AudioCapture.OutputAudioFormat.ADPCM -> {
                                                sendApplyADPCMStreamCmd(optimalSampleRate, 2)
                                            }
                                        }
                                        isSuccess = true
                                    }
                                }
                                if (enableCaptureAudioInput) {
                                    when (audioOutputFormat) {
                                        AudioCapture.OutputAudioFormat.AAC -> {
                                            sendApplyAACStreamCmd()
                                        }
                                        AudioCapture.OutputAudioFormat.OPUS -> {
                                            sendApplyOPUSStreamCmd(optimalSampleRate, 1)
                                        }
                                        AudioCapture.OutputAudioFormat.ADPCM -> {
                                            sendApplyADPCMStreamCmd(optimalSampleRate, 1)
                                        }
                                    }
                                }
                                if (!isSuccess) {
                                    CoroutineScope(Dispatchers.Main).launch {
                                        projectorStateListener?.onStarted(false)
                                        stopProjection(true)
                                    }
                                } else {
                                    CoroutineScope(Dispatchers.Main).launch {
                                        projectorStateListener?.onStarted(true)
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        // Any other status code reports a failed start and stops with a request to
                        // the peer.
                        Log.e(TAG, "RTC_RP_PROJECT_STATUS_FUNCTION_SET_SUCCESS ELSE")
                        CoroutineScope(Dispatchers.Main).launch {
                            projectorStateListener?.onStarted(false)
                            stopProjection(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * This returns without any callback when no projector client exists, so the listener hears
     * nothing.
     */
    private fun launchProjectorRTC() {

        val pp = MoApplication.getPeerConnectionClientForProjector() ?: return

        // The video and audio command ids are written here before the launch request, so the
        // NaluWrapper callbacks never send the all-zero default ids.
        1.toUShort().toByteArrayLE(mdcCmdVideoStream)
        6.toUShort().toByteArrayLE(mdcCmdAudioStream)

        // The event is registered before the launch request is sent, so the reply to the launch is
        // handled.
        pp.addDataChannelEvent(dataChannelEvent)


        pp.sendToMBusChannel(byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_LAUNCH))
    }


    /**
     * Stopping the projection can trigger the onStop callback registered in setUpVirtualDisplay.
     * If that happens while the teardown is still running, the isStoppingProjection guard turns
     * the resulting stopProjection call into a no-op.
     */
    private fun releaseMediaProjection() {
        mediaProjection?.stop()
        mediaProjection = null
    }

    /**
     * @param includeInputAudio Boolean
     */
    private fun cleanUpCodec(includeInputAudio: Boolean) {
        // The virtual display is released before the encoder, so nothing is rendered into the
        // encoder's input surface after the encoder stops. A stop on a codec in the wrong state
        // throws IllegalStateException, which is caught and ends the remaining steps.
        try {
            virtualDisplay?.apply {
                release()
                virtualDisplay = null
            }
            videoEncoderCodec?.apply {
                stop()
                release()
                videoEncoderCodec = null
            }
            if (includeInputAudio) {
                audioPlaybackCapture?.apply {
                    release()
                    audioPlaybackCapture = null
                }
                audioInputCapture?.apply {
                    release()
                    audioInputCapture = null
                }
            }

            inputSurface?.release()
        } catch (e: java.lang.IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * @param isLandscape Boolean
     * @param screenRatio Float
     * @param resultCode Int
     * @param resultData Intent?
     */
    fun startProjection(isLandscape: Boolean, screenRatio: Float, resultCode: Int, resultData: Intent?) {
        // This only stores the settings and sends the launch request. The encoder and the captures
        // are built later, when the peer's replies come back.
        this@ScreenProjectorService.isLandscape = isLandscape
        this@ScreenProjectorService.resultCode = resultCode
        this@ScreenProjectorService.resultData = resultData
        this@ScreenProjectorService.screenRatio = screenRatio
        launchProjectorRTC()
    }


    fun stopProjection(needSendRequest: Boolean) {
        // The guard makes only the first of overlapping stop calls run stopProjectorRTC, and its
        // needSendRequest decides whether the peer is told.
        if (isStoppingProjection) return
        isStoppingProjection = true
        stopProjectorRTC(needSendRequest)
    }

}
