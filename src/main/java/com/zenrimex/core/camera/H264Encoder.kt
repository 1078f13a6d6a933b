/*
 * Wraps an Android MediaCodec AVC encoder that takes frames from an input Surface and hands each
 * encoded output buffer to a callback as a byte array. createInputSurface builds or reuses the
 * codec and surface, startEncoding or startIfNeeded starts it, stopEncoding signals end of stream,
 * and release tears everything down. Output arrives on a dedicated HandlerThread, so the frame
 * callback runs on that thread. The current* fields record the last configuration, and zeroing
 * them forces a rebuild.
 */
package com.zenrimex.core.camera

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class H264Encoder {

    companion object {
        private const val TAG = "H264Encoder"
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        /**
         * This value is passed as KEY_I_FRAME_INTERVAL, so the codec aims for one sync frame per
         * second, for example every 30 frames at 30 fps.
         */
        private const val KEY_FRAME_INTERVAL = 1 // seconds
    }

    private var mediaCodec: MediaCodec? = null
    private var inputSurface: Surface? = null
    /**
     * createInputSurface checks this flag so it never rebuilds a running codec. It also makes
     * repeated start and stop calls no-ops.
     */
    private val isEncoding = AtomicBoolean(false)
    private var onEncodedFrameCallback: ((ByteArray) -> Unit)? = null

    private var currentWidth = 0
    private var currentHeight = 0
    private var currentBitrate = 0
    private var currentFrameRate = 0

    //
    // --- 用于异步回调的 HandlerThread 和 Handler ---
    //
    private var callbackThread: HandlerThread? = null
    /**
     * Created together with its thread in createInputSurface and passed to setCallback, so all
     * codec callbacks run on that thread.
     */
    private var callbackHandler: Handler? = null

    // Encoder dimensions after applying the configured rotation
    private fun desiredDimensions(config: CameraManager.CameraConfig): Pair<Int, Int> {
        // Example: 1280x720 with rotationDegreesCW of 90 or 270 leaves remainder 90, so the
        // encoder is 720x1280. A rotation of 0 or 180 keeps 1280x720.
        val isPortraitRotation = (config.rotationDegreesCW % 180) != 0
        val targetW = if (isPortraitRotation) config.height else config.width
        val targetH = if (isPortraitRotation) config.width else config.height
        return targetW to targetH
    }

    private fun isSameConfig(config: CameraManager.CameraConfig): Boolean {
        val (targetW, targetH) = desiredDimensions(config)
        return mediaCodec != null &&
                currentWidth == targetW && currentHeight == targetH &&
                currentBitrate == config.bitrate && currentFrameRate == config.frameRate
    }

    fun isStarted(): Boolean = isEncoding.get()

    @SuppressLint("NewApi")
    fun createInputSurface(config: CameraManager.CameraConfig): Surface? {
        try {
            // Fast path: already created with same config
            if (isSameConfig(config) && inputSurface != null) {
                return inputSurface
            }

            // If a session is currently recording, prefer not to tear down. Keep current surface if possible.
            if (isEncoding.get()) {
                Log.w(TAG, "Reconfig requested during encoding; reusing existing encoder surface")
                // The requested config is ignored here, and the caller gets the surface already in
                // use at the old settings.
                return inputSurface
            }

            // Release previous encoder resources (if any)
            try { callbackThread?.quitSafely() } catch (_: Throwable) {}
            callbackThread = null
            callbackHandler = null

            try { mediaCodec?.stop() } catch (_: Throwable) {}
            try { mediaCodec?.release() } catch (_: Throwable) {}
            mediaCodec = null

            try { inputSurface?.release() } catch (_: Throwable) {}
            inputSurface = null

            val (targetW, targetH) = desiredDimensions(config)
            val format = MediaFormat.createVideoFormat(MIME_TYPE, targetW, targetH).apply {
                // The surface color format makes the codec read frames from the input surface
                // rather than from byte buffers, which is why onInputBufferAvailable does nothing.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEY_FRAME_INTERVAL)
                setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
                setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
                setInteger(MediaFormat.KEY_PRIORITY, 0)
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                setFloat(MediaFormat.KEY_OPERATING_RATE, config.frameRate.toFloat())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android Q and later this asks the codec to put SPS and PPS headers before
                    // every sync frame, so each key frame can start decoding on its own.
                    setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1)
                }
            }

            val codec = MediaCodec.createEncoderByType(MIME_TYPE)

            //
            // --- 创建一个专用的后台线程来处理回调 ---
            //
            callbackThread = HandlerThread("H264EncoderCallback")
            callbackThread!!.start()
            callbackHandler = Handler(callbackThread!!.looper)

            // 异步回调设置
            codec.setCallback(object : MediaCodec.Callback() {
                override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                    // 此处已在 callbackThread 上运行
                    try {
                        val outBuf: ByteBuffer? = codec.getOutputBuffer(index)
                        if (outBuf != null && info.size > 0) {
                            // The data is copied into a fresh array because the buffer goes back
                            // to the codec in finally and may be reused. No flag is checked, so
                            // codec-config buffers that carry data are delivered too.
                            val bytes = ByteArray(info.size)
                            outBuf.position(info.offset)
                            outBuf.limit(info.offset + info.size)
                            outBuf.get(bytes, 0, info.size)

                            // 直接在回调线程中处理数据
                            onEncodedFrameCallback?.invoke(bytes)
                        }
                    } catch (t: Throwable) {
                        Log.e(TAG, "Error handling output buffer", t)
                    } finally {
                        try {
                            // Render is false because there is no output surface. This runs even
                            // when the copy or the callback throws, so every dequeued output
                            // buffer is returned to the codec.
                            codec.releaseOutputBuffer(index, false)
                        } catch (_: Throwable) {
                        }
                    }
                }

                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                    // 忽略
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    Log.d(TAG, "Output format changed (async): $format")
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    Log.e(TAG, "MediaCodec error in async callback", e)
                }
            }, callbackHandler) // <--- 将 Handler 传递给 setCallback

            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            inputSurface = codec.createInputSurface()
            mediaCodec = codec

            // These are recorded only after configure succeeds; if anything above throws, the
            // catch calls release, which zeros them.
            currentWidth = targetW
            currentHeight = targetH
            currentBitrate = config.bitrate
            currentFrameRate = config.frameRate

            Log.d(TAG, "H264 encoder initialized successfully (async mode configured)")
            return inputSurface
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create H264 encoder", e)
            release()
            return null
        }
    }

    fun startIfNeeded() {
        // Does nothing when already encoding, or when no codec exists because createInputSurface
        // has not run or failed.
        if (isEncoding.get()) return
        try {
            (mediaCodec ?: return).start()
            // The flag is set only after start succeeds, so a failed start leaves it false and a
            // later call can retry.
            isEncoding.set(true)
            Log.d(TAG, "H264 encoding started (auto)")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting MediaCodec (auto)", e)
        }
    }

    fun startEncoding(onEncodedFrame: (ByteArray) -> Unit) {
        // The callback is set before starting so the first encoded buffers already have a
        // consumer.
        this.onEncodedFrameCallback = onEncodedFrame
        startIfNeeded()

        // Output handled by MediaCodec.Callback attached in createInputSurface()
    }

    fun setOnEncodedFrameCallback(cb: ((ByteArray) -> Unit)?) { onEncodedFrameCallback = cb }

    fun requestKeyFrame() {
        try {
            mediaCodec?.let { codec ->
                val params = Bundle()
                // Asks the running codec for a sync frame soon; failures, such as calling on a
                // released codec, are logged rather than thrown.
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                codec.setParameters(params)
                Log.d(TAG, "Requested key frame")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to request key frame", t)
        }
    }

    fun stopEncoding() {
        if (!isEncoding.get()) return
        isEncoding.set(false)
        onEncodedFrameCallback = null

        try {
            // Signal EOS but do not release the MediaCodec or surface here.
            mediaCodec?.signalEndOfInputStream()

            // Give the encoder short time to flush the final frame(s).
            Thread.sleep(100)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping encoder", e)
        }
        // Past end of stream the codec cannot start again, so the next createInputSurface rebuilds it.
        currentWidth = 0

        Log.d(TAG, "H264 encoding stopped")
    }

    fun release() {
        // Captured first because stopEncoding clears the flag that decides between stop and flush
        // below.
        val wasEncoding = isEncoding.get()
        stopEncoding()

        try {
            // 首先释放编码器Surface和MediaCodec资源，避免在回调未停止时操作
            inputSurface?.release()
            inputSurface = null

            // If we were encoding, stop the codec to unblock any in-flight callbacks.
            // If not encoding, just flush/discard any pending input to let the release()
            // call return quickly instead of waiting for outstanding buffers.
            if (wasEncoding) {
                try { mediaCodec?.stop() } catch (_: Throwable) {}
            } else {
                try {
                    // Flush will discard pending input buffers so release won't block.
                    mediaCodec?.flush()
                } catch (_: Throwable) {}
            }

            // The codec is released before the callback thread quits, so no callbacks are posted
            // to a looper that is shutting down.
            try { mediaCodec?.release() } catch (_: Throwable) {}
            mediaCodec = null

            // 然后关闭回调线程，此时资源已安全释放
            try {
                callbackThread?.quitSafely()
                callbackThread = null
                callbackHandler = null
            } catch (_: Throwable) {}

            // Cleared again because stopEncoding returns early and leaves the callback set when
            // encoding was not running.
            onEncodedFrameCallback = null
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing encoder resources", e)
        }

        // Zeroing all four makes the next createInputSurface rebuild the codec instead of taking
        // the fast path.
        currentWidth = 0
        currentHeight = 0
        currentBitrate = 0
        currentFrameRate = 0

        Log.d(TAG, "H264 encoder released")
    }
}
