package com.zenrimex.utilitytools

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes.USAGE_ALARM
import android.media.AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY
import android.media.AudioAttributes.USAGE_ASSISTANCE_SONIFICATION
import android.media.AudioAttributes.USAGE_ASSISTANT
import android.media.AudioAttributes.USAGE_GAME
import android.media.AudioAttributes.USAGE_MEDIA
import android.media.AudioAttributes.USAGE_NOTIFICATION
import android.media.AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED
import android.media.AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT
import android.media.AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST
import android.media.AudioAttributes.USAGE_NOTIFICATION_EVENT
import android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE
import android.media.AudioFormat
import android.media.AudioFormat.CHANNEL_IN_MONO
import android.media.AudioFormat.CHANNEL_IN_STEREO
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import com.zenrimex.core.Jni
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Lint suppression covers the AudioRecord builds below. Only the playback branch checks
 * RECORD_AUDIO itself.
 */
@SuppressLint("MissingPermission")
class AudioCapture(val context: Context, inputSource: InputSource,
                   private val outputFormat: OutputAudioFormat, private val channelNum:Int, private val sampleRate: Int, mediaProjection: MediaProjection?) {
    private  var audioRecord: AudioRecord?
    @Volatile private var needStop: Boolean = false
    /**
     * Placeholder only. init always overwrites it with getMinBufferSize, which sizes every PCM
     * buffer and the AAC max input size.
     */
    private var audioBufferSize: Int = 2048

    private var adpcmContext: Long = 0L
    /**
     * Holds 0 until the Opus thread has called opusEncoderInit. release() skips the native call
     * while it is 0.
     */
    var opusContext: Long = 0L

    private var jni: Jni? = null

    /**
     * Any channel count other than 2 is captured as mono. The encoders are still given channelNum.
     */
    private fun getChannelMask() =
        when (channelNum) {
            2 -> CHANNEL_IN_STEREO
            1 -> CHANNEL_IN_MONO
            else -> CHANNEL_IN_MONO
        }

    init {
        // audioRecord stays null when playback capture is not possible, and every start* method
        // then returns without recording.
        audioRecord = when (inputSource) {
            InputSource.PLAYBACK -> {
                // Playback capture needs RECORD_AUDIO, API 29 or later and a non-null
                // MediaProjection. Failing any one of these gives null instead of an exception.
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        if (mediaProjection != null) {
                            // Only audio played with one of these usages is captured. Streams with
                            // other usages, such as voice calls, are not included.
                            val config =
                                AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                                    .addMatchingUsage(USAGE_MEDIA)
                                    .addMatchingUsage(USAGE_GAME)
                                    .addMatchingUsage(USAGE_ALARM)
                                    .addMatchingUsage(USAGE_ASSISTANCE_ACCESSIBILITY)
                                    .addMatchingUsage(USAGE_ASSISTANCE_SONIFICATION)
                                    .addMatchingUsage(USAGE_ASSISTANT)
                                    .addMatchingUsage(USAGE_NOTIFICATION)
                                    .addMatchingUsage(USAGE_NOTIFICATION_COMMUNICATION_DELAYED)
                                    .addMatchingUsage(USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                                    .addMatchingUsage(USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                                    .addMatchingUsage(USAGE_NOTIFICATION_EVENT)
                                    .addMatchingUsage(USAGE_NOTIFICATION_RINGTONE)
                                    .build()

                            val audioFormat = AudioFormat.Builder().setEncoding(ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate)
                                .setChannelMask(getChannelMask())
                                .build()

                            AudioRecord.Builder().setAudioFormat(audioFormat)
                                .setAudioPlaybackCaptureConfig(config).build().also {
                                    // The sample rate is logged because the record may not run at
                                    // the requested sampleRate.
                                    Log.e("ds", "AudioRecord playback actual sample rate = ${it.sampleRate}")
                                }
                        } else
                            null
                    } else
                        null
                } else
                    null
            }
            InputSource.MICROPHONE -> {
                AudioRecord.Builder().setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(getChannelMask())
                        .build()).build()
            }
        }

        audioBufferSize = AudioRecord.getMinBufferSize(sampleRate, getChannelMask(), ENCODING_PCM_16BIT)
    }

    fun release() {
        Log.e("ds", "cleanUpCodec aa")
        // Set before stopping the record so the encoder loops see it and leave their read loops.
        needStop = true
        audioRecord?.also {
            it.stop()
            Log.e("ds", "cleanUpCodec bb")
            it.release()
        }
        Log.e("ds", "cleanUpCodec cc")
        if (adpcmContext != 0L) {
            jni?.also { native -> native.adPCMRelease(adpcmContext) }
        }
        if (opusContext != 0L) {
            jni?.also { native -> native.opusEncoderRelease(opusContext) }
        }
        Log.e("ds", "cleanUpCodec dd")
    }



    fun start(listener: CaptureListener) {
        try {
            // Exceptions thrown while setting up an encoder, such as an IOException from codec
            // creation, are caught and printed here. Errors inside the capture threads are handled
            // in those threads.
            when (outputFormat) {
                OutputAudioFormat.AAC -> {
                startAACEncoder(listener)
                }
                OutputAudioFormat.ADPCM -> {
                    startADPCMEncoder(listener)
                }
                OutputAudioFormat.OPUS -> {
                    startOpusEncoder(listener)
                }
            }
        }
        catch (e:Exception) {
            e.printStackTrace()
        }
    }

    private fun startOpusEncoder(listener: CaptureListener) {
        val audioRecord = audioRecord ?: return
        val audioThread = Thread {
            try {
                audioRecord.startRecording()

                var bytes = ByteArray(audioBufferSize)
                val native = Jni()
                this.opusContext = native.opusEncoderInit(sampleRate, channelNum)
                Log.e("ds", "opusEncoderInit sampleRate $sampleRate, channelNum $channelNum, opusContext ${this.opusContext}, audioBufferSize $audioBufferSize")

                // The output buffer capacity passed to opusEncode is a quarter of the PCM buffer.
                // Example: 3840 bytes of PCM gives 960 bytes.
                var encoded_size = audioBufferSize / 4
                var encoded = ByteArray(encoded_size)
                var tsPreCheck = System.nanoTime()
                while (!needStop) {
                    val ret = audioRecord.read(bytes, 0, bytes.size)
                    if (ret > 0) {
                        // 16-bit PCM is 2 bytes per sample per channel. Example: 3840 bytes of
                        // stereo is 3840 / 2 / 2 = 960 samples per channel.
                        val samples = ret / 2.0f / channelNum
                        val opus_encoded_bytes = native.opusEncode(this.opusContext, bytes, samples.toInt(), encoded, encoded_size)
                        val encoderFinished = System.nanoTime()
                        // 1 * 1000 * 1000 * 1000 ns is one second. It still fits in Int, but one
                        // more factor of 10 would overflow.
                        if ((encoderFinished - tsPreCheck) >= (1 * 1000 * 1000 * 1000)) {
                            tsPreCheck = System.nanoTime()
                        }
                        listener.onOutput(encoded, opus_encoded_bytes)
                    }
                }

                native.opusEncoderRelease(this.opusContext)
            }
            catch (e:Exception) {
                e.printStackTrace()
            }
        }
        audioThread.start()
    }

    private fun startADPCMEncoder(listener: CaptureListener) {
        val audioRecord = audioRecord ?: return
        val audioThread = Thread {
            try {
                audioRecord.startRecording()

                var bytes = ByteArray(audioBufferSize + 4)

                val native = Jni()
                adpcmContext = native.adPCMInit(channelNum)

                val debug_total_bytes_per_sec = 0
                // The encoded buffer is a quarter of the PCM buffer plus 8 bytes.
                val encoded = ByteArray(audioBufferSize / 4 + 8)
                var tsPreCheck = System.nanoTime()
                var bps:Int = debug_total_bytes_per_sec
                while (!needStop) {
                    if (audioRecord.read(bytes, 0, bytes.size) > 0) {
                        val encoded_size = native.adPCMEncodeData(adpcmContext, channelNum, bytes, encoded)
                        val encoderFinished = System.nanoTime()
                        bps += encoded_size
                        if ((System.nanoTime() - tsPreCheck) >= (1 * 1000 * 1000 * 1000)) {
                            // bps counts encoded bytes in the current one-second window. Example:
                            // 8000 bytes gives 8000 * 8 / 1000 = 64 kbps.
                            Log.e("ds", "adPCMEncodeData, cost ${(System.nanoTime() - encoderFinished) / 1000000f}, bps = ${(bps*8)/1000}kbps")
                            tsPreCheck = System.nanoTime()
                            bps = 0
                        }
                        listener.onOutput(encoded, encoded_size)
                    }
                }

                native.adPCMRelease(adpcmContext)
            }
            catch (e:Exception) {
                e.printStackTrace()
            }
        }
        audioThread.start()
    }

    enum class OutputAudioFormat(val id:Byte) {
        /**
         * from() matches these ids and returns null for any byte not listed.
         */
        AAC(1), ADPCM(2), OPUS(3);
        companion object {
            infix fun from(findValue: Byte): OutputAudioFormat? = OutputAudioFormat.values().firstOrNull { it.id == findValue }
        }
    }

    @Throws(IOException::class)
    private fun startAACEncoder(listener: CaptureListener) {
        val audioRecord = audioRecord ?: return
        //设置音频编码格式
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelNum)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000)
        // put(bytes) copies the whole audioBufferSize array, so the codec input buffers must hold
        // at least that many bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioBufferSize)

        //创建音频编码器
        val mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        mediaCodec.start()

        CoroutineScope(Dispatchers.IO).launch {
            audioRecord.startRecording()

            val bytes = ByteArray(audioBufferSize)

            val bufferInfo = MediaCodec.BufferInfo()

            runCatching {
                var tsPreCheck = System.nanoTime()
                var bps:Int = 0
                while (!needStop) {
                    val readSize = audioRecord.read(bytes, 0, bytes.size)
                    if (readSize > 0) {
                        // A timeout of 0 never blocks. When no input buffer is free, this PCM
                        // chunk is not passed to the encoder.
                        val inputBufferIndex = mediaCodec.dequeueInputBuffer(0)
                        if (inputBufferIndex >= 0) {
                            val inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex)
                            inputBuffer?.apply {
                                clear()
                                put(bytes)
                                // Only the first readSize bytes are queued, so stale bytes past a
                                // short read are not encoded.
                                mediaCodec.queueInputBuffer(inputBufferIndex, 0, readSize, 0, 0)

                                // drain encoded output until the encoder has nothing more to give
                                var outputBufferIndex = 0
                                // INFO_OUTPUT_FORMAT_CHANGED and other negative codes keep the
                                // loop going. Only INFO_TRY_AGAIN_LATER or a stop request ends it.
                                while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER && !needStop) {
                                    outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)
                                    if (outputBufferIndex >= 0 && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false)
                                    } else if (outputBufferIndex >= 0) {
                                        val outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex)

                                        outputBuffer?.apply {
                                            limit(bufferInfo.offset + bufferInfo.size)
                                            position(bufferInfo.offset)

                                            // The first 7 bytes are reserved for the ADTS header,
                                            // and the encoded frame is copied after them.
                                            val aacBuffer = ByteArray(bufferInfo.size - bufferInfo.offset + 7)
                                            addADTStoPacket(aacBuffer, aacBuffer.size, channelNum)
                                            get(aacBuffer, 7, bufferInfo.size - bufferInfo.offset)
                                            val encoderFinished = System.nanoTime()
                                            bps += aacBuffer.size
                                            if ((encoderFinished - tsPreCheck) >= (1 * 1000 * 1000 * 1000)) {
                                                tsPreCheck = System.nanoTime()
                                                Log.e("ds", "aacencode, bps = ${(bps*8)/1000}kbps")
                                                bps = 0
                                            }
                                            listener.onOutput(aacBuffer, aacBuffer.size)
                                            // Each output buffer must be returned to the codec, or
                                            // dequeueOutputBuffer stops yielding data.
                                            mediaCodec.releaseOutputBuffer(outputBufferIndex, false)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }.onSuccess {
                mediaCodec.stop()
                mediaCodec.release()
            }.onFailure {
                Log.e("ds", "audio read error "+it.localizedMessage)
                // The codec is stopped and released here when the loop throws.
                mediaCodec.stop()
                mediaCodec.release()
            }
        }
    }

    /**
     * Writes a 7-byte ADTS header into packet[0..6]. packetLen must be the full length including
     * these 7 bytes and fit in 13 bits.
     */
    internal fun addADTStoPacket(packet: ByteArray, packetLen: Int, channelCount: Int) {
        val profile = 2 // AAC LC
        val freqIdx = when (sampleRate) { // ADTS sampling frequency index
            96000 -> 0; 88200 -> 1; 64000 -> 2; 48000 -> 3; 44100 -> 4; 32000 -> 5; 24000 -> 6
            22050 -> 7; 16000 -> 8; 12000 -> 9; 11025 -> 10; 8000 -> 11; 7350 -> 12; else -> 4
        }
        val chanCfg = channelCount

        // fill in ADTS data
        packet[0] = 0xFF.toByte()
        // Together with byte 0 this is the 12-bit sync word, followed by MPEG-2, layer 0 and no
        // CRC.
        packet[1] = 0xF9.toByte()
        // Kotlin infix functions bind looser than minus, so this is ((profile - 1) shl 6) or
        // (freqIdx shl 2). With profile 2 and freqIdx 4 that gives 64 or 16 = 80, plus the top
        // channel bit.
        packet[2] = ((profile - 1 shl 6 or (freqIdx shl 2)) + (chanCfg shr 2)).toByte()
        // Evaluated left to right: (chanCfg and 3) shl 6, plus bits 12..11 of packetLen.
        packet[3] = ((chanCfg and 3 shl 6) + (packetLen shr 11)).toByte()
        // Bits 10..3 of the length. Example: packetLen 371 gives (371 and 0x7FF) shr 3 = 46.
        packet[4] = (packetLen and 0x7FF shr 3).toByte()
        // The low 3 length bits go high, then buffer fullness starts with 0x1F. For 371 this is (3
        // shl 5) + 31 = 127.
        packet[5] = ((packetLen and 7 shl 5) + 0x1F).toByte()
        packet[6] = 0xFC.toByte()
    }

    interface CaptureListener
    {
        fun onOutput(data:ByteArray, length:Int)
    }
    enum class InputSource {
        PLAYBACK, MICROPHONE
    }
}
