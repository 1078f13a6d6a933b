/*
 * Plays streamed audio that arrives as Opus or ADPCM packets. A format header is parsed into
 * WaveFormatEx. startLoopBack then builds a 16-bit PCM AudioTrack and starts a background writer.
 * The write methods decode packets through Jni into PCM chunks and queue them for that writer,
 * which drains the queue in batches and briefly raises the playback rate when a backlog builds.
 * setAudioFormat must run before startLoopBack, which does nothing while no format is set;
 * stopLoopback ends the writer and frees the track and decoder. The volume property forwards
 * changes to the peer connection instead of the local track.
 */
package com.zenrimex.devices

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import com.zenrimex.core.Jni
import com.zenrimex.core.MoApplication
import com.zenrimex.utilities.HelperClass
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

class Audio {
    /**
     * Parses a header at offset: fixed fields at byte positions 0 to 17 of it, read with absolute
     * indexes into rawData in the buffer's default byte order, plus an optional frame duration at
     * 18 when length exceeds 18.
     */
    class WaveFormatEx(rawData: ByteArray, offset: Int, length: Int) {
        private var wFormatTag: Short
        var nChannels: Short
        var nSamplesPerSec: Int
        private var nAvgBytesPerSec: Int
        private var nBlockAlign: Short
        private var wBitsPerSample: Short
        private var cbSize: Short
        /**
         * Frame size handed to the Opus decoder; stays 480 unless the header carries a frame
         * duration.
         */
        var frameSize = 480

        init {
            val byteBuffer = ByteBuffer.wrap(rawData, offset, length)
            wFormatTag = byteBuffer.getShort(offset)
            nChannels = byteBuffer.getShort(offset + 2)
            nSamplesPerSec = byteBuffer.getInt(offset + 4)
            nAvgBytesPerSec = byteBuffer.getInt(offset + 8)
            nBlockAlign = byteBuffer.getShort(offset + 12)
            wBitsPerSample = byteBuffer.getShort(offset + 14)
            cbSize = byteBuffer.getShort(offset + 16)
            if (length > 18) {
                val frameDuration = byteBuffer.getInt(offset + 18)
                // Example: 48000 Hz and a duration of 10 gives 48000 / 1000 * 10 = 480.
                frameSize = (nSamplesPerSec / 1000.0f * frameDuration).toInt()
            }

        }
    }

    private var audioFormat: WaveFormatEx? = null
    private var audioTrack: AudioTrack? = null
    private val data = ByteArray(6)
    private var _volume: Float = 0f
    /**
     * Setting takes effect only when the host can control volume over RTC. It then sends a 6-byte
     * message (STREAM, then 4, then the float's bits from index 2) on the MBus channel and stores
     * the value; otherwise the value is dropped and the getter keeps the old one.
     */
    var volume: Float
        get() = _volume
        set(value) {
            if (MoApplication.peerConnectionClient?.hostCanAccessVolumeInRTC() == true) {
                Log.e("ds", "SET_VOLUME, in rtc")
                val sendVol = ByteArray(6)
                sendVol[0] = STREAM
                sendVol[1] = 4
                HelperClass.intToByteArray(value.toBits(), sendVol, 2)
                MoApplication.peerConnectionClient?.sendToMBusChannel(sendVol)
                _volume = value
            }

        }

    private val jni = Jni()
    /**
     * Native decoder handle, set only by startLoopBack with isOpus true; while it is null,
     * writeOpusAudioData discards input.
     */
    private var opusDecoder: Long? = null
    /**
     * Scratch output shared by both decoders; each result is copied out before queuing because the
     * next call overwrites it.
     */
    private val decodedAudioData = ByteArray(1024 * 10)
    /**
     * Hand-off from the decode callers to writeThread; it is unbounded, so offer never blocks.
     */
    private val audioQueue = LinkedBlockingDeque<ByteArray>()
    private val audioBufList = ArrayList<ByteArray>()

    // Drains queued PCM chunks into the track, speeding playback up while the backlog is large
    private val writeThread = Thread(Runnable {
        // Read when the thread starts running, after startLoopBack has set audioFormat; this is
        // the normal rate restored after each batch.
        val frequency = audioFormat?.nSamplesPerSec ?: 48000
        try {
            while (!needQuit) {
                // The 100 ms timeout lets the loop recheck needQuit even when no audio arrives.
                val buf = audioQueue.pollFirst(100, TimeUnit.MILLISECONDS)
                if (buf == null) {
                    continue
                }
                audioBufList.add(buf)
                while (true) {
                    // Takes everything already queued, so one batch covers the whole backlog.
                    val buf2 = audioQueue.poll() ?: break
                    audioBufList.add(buf2)
                }
                // More than 20 pending chunks makes the batch play 10% fast, e.g. 48000 Hz becomes
                // 52800.
                if (audioBufList.size > 20) {
                    audioTrack?.playbackRate = (frequency * 1.1).toInt()
                    Log.e("ds","audioBufList count ${audioBufList.size} speed up, ${audioTrack?.playbackRate}")
                }
                for (item in audioBufList) {
                    if (needQuit)
                        break
                    // The blocking write paces the loop to the track's consumption, so new chunks
                    // collect in the queue meanwhile.
                    audioTrack?.write(item, 0, item.size, AudioTrack.WRITE_BLOCKING)
                }
                audioBufList.clear()
                // Restores the normal rate after a sped-up batch.
                if(audioTrack?.playbackRate!=frequency){
                    audioTrack?.playbackRate = frequency
                    Log.e("ds","audioBufList count ${audioBufList.size} speed set to normal ${audioTrack?.playbackRate}")
                }
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        Log.e("ds", "writethread quit")
    })
    /**
     * Written by the caller's thread and read by writeThread, hence volatile.
     */
    @Volatile
    private var needQuit = false

    init {
        for (i in data.indices)
            data[i] = 0x0
        data[0] = 0x22.toByte()
    }

    fun setAudioFormat(rawData: ByteArray, offset: Int, length: Int) {
        audioFormat = WaveFormatEx(rawData, offset, length)
        Log.e("ds", "setAudioFormat ${audioFormat!!.nChannels}, ${audioFormat?.nSamplesPerSec}")
    }

    /**
     * A Thread can be started only once, so a second call on the same instance throws from
     * writeThread.start().
     */
    fun startLoopBack(isOpus: Boolean) {
        audioFormat?.run {
            needQuit = false
            if (isOpus)
                opusDecoder = jni.opusDecoderInit(nSamplesPerSec, nChannels.toInt())
            writeThread.start()
            // Any channel count other than 1 is treated as stereo, both here and in the channel
            // mask.
            val minBufSize = if (nChannels == 1.toShort())
                AudioTrack.getMinBufferSize(nSamplesPerSec, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            else
                AudioTrack.getMinBufferSize(nSamplesPerSec, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)

            val channelMaskAndCount = if (nChannels == 1.toShort()) {
                AudioFormat.CHANNEL_OUT_MONO
            } else {
                AudioFormat.CHANNEL_OUT_STEREO
            }

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()

            // This local AudioFormat shadows the audioFormat field inside this block.
            val audioFormat = AudioFormat.Builder().setSampleRate(nSamplesPerSec)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(channelMaskAndCount)
                .build()


            // Buffer size is the platform minimum for the chosen rate and channel layout.
            audioTrack = AudioTrack(
                audioAttributes,
                audioFormat,
                minBufSize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
            )

            audioTrack!!.play()
        }
    }

    fun writeOpusAudioData(byteArray: ByteArray, length: Int) {
        opusDecoder?.run {
            // Falls back to 2 channels and 480-sample frames when no format is set; a non-positive
            // result means no output, and the packet is dropped.
            val decodedLen = jni.opusDecode(this, decodedAudioData, byteArray, length, audioFormat?.nChannels?.toInt()
                ?: 2, audioFormat?.frameSize ?: 480)
            if (decodedLen > 0) {
                val itemData = ByteArray(decodedLen)
                System.arraycopy(decodedAudioData, 0, itemData, 0, decodedLen)
                audioQueue.offer(itemData)
            }
        }

    }

    fun writeADPCMAudioData(byteArray: ByteArray, length: Int) {
        // Decodes with the format's channel count, or 2 without a format, then copies the result
        // out of the shared buffer.
        val decodedLen =
            jni.adPCMDecodeData(decodedAudioData, byteArray, length, audioFormat?.nChannels?.toInt() ?: 2)
        val itemData = ByteArray(decodedLen)
        System.arraycopy(decodedAudioData, 0, itemData, 0, decodedLen)
        audioQueue.offer(itemData)
    }

    fun stopLoopback() {
        needQuit = true
        // The writer sees needQuit within one 100 ms poll or between chunk writes; the wait is
        // capped at 1 s, after which the track is stopped regardless.
        writeThread.join(1000)
        try {
            audioTrack?.stop()
            audioTrack?.release()
            opusDecoder?.run {
                jni.opusDecoderRelease(this)
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        Log.e("ds", "stopLoopback")
    }

    companion object {
        /**
         * First byte of the message sent by the volume setter.
         */
        private val STREAM: Byte = 2
        private const val STREAM_GET_VOLUME: Byte = 0
        private const val STREAM_SET_VOLUME: Byte = 1

        private const val STREAM_GET_FORMAT: Byte = 0
    }
}
