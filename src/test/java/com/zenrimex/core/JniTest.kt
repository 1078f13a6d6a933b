package com.zenrimex.core

import com.zenrimex.testing.tone
import com.zenrimex.testing.zeroCrossings
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** native-lib (src/main/cpp): each codec carries a tone through encode and decode. */
@RunWith(RobolectricTestRunner::class)
class JniTest {
    private val jni = Jni()

    @Test
    fun opusCarriesAToneThroughEncodeAndDecode() {
        val frame = 960   // 20 ms at 48 kHz
        val pcm = tone(440.0, 48000, 2, frame * 25)
        val enc = jni.opusEncoderInit(48000, 2)
        val dec = jni.opusDecoderInit(48000, 2)
        val packet = ByteArray(4000)
        val decoded = ByteArray(10240)
        val out = java.io.ByteArrayOutputStream()
        for (i in 0 until 25) {
            val n = jni.opusEncode(enc, pcm.copyOfRange(i * frame * 4, (i + 1) * frame * 4), frame, packet, packet.size)
            assertTrue("packet of $n bytes", n in 1 until frame)
            assertEquals(frame * 4, jni.opusDecode(dec, decoded, packet, n, 2, frame))
            out.write(decoded, 0, frame * 4)
        }
        // the last 0.4 s of the left channel: 440 Hz crosses zero 352 times
        assertEquals(352.0, zeroCrossings(out.toByteArray(), 2, 5 * frame).toDouble(), 4.0)
        // a frame longer than 120 ms is no Opus frame; a packet longer than the decoder's room fails
        assertTrue(jni.opusEncode(enc, pcm, frame * 25, packet, packet.size) < 0)
        assertTrue(jni.opusDecode(dec, decoded, packet, jni.opusEncode(enc, pcm, frame, packet, packet.size), 2, 480) < 0)
        jni.opusEncoderRelease(enc)
        jni.opusDecoderRelease(dec)
    }

    @Test
    fun adpcmBlocksFitAudioCapturesRoomAndDecodeCloseToTheSamples() {
        val pcm = tone(440.0, 44100, 2, 1024)
        val context = jni.adPCMInit(2)
        val block = ByteArray(pcm.size / 4 + 8)   // AudioCapture's room for a block
        val size = jni.adPCMEncodeData(context, 2, pcm, block)
        assertEquals(block.size - 1, size)
        val decoded = ByteArray(pcm.size)
        assertEquals(pcm.size, jni.adPCMDecodeData(decoded, block, size, 2))
        for (i in 0 until pcm.size / 2) {
            val expected = (pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8)
            val actual = (decoded[2 * i].toInt() and 0xff) or (decoded[2 * i + 1].toInt() shl 8)
            if (i > 40) assertTrue("sample $i: $actual for $expected", abs(actual - expected) < 1200)
        }
        // the next block starts from the step the last one reached; a block shorter than its header fails
        assertTrue(jni.adPCMEncodeData(context, 2, pcm, block) > 0 && block[2] > 0)
        assertEquals(-1, jni.adPCMDecodeData(decoded, block, 7, 2))
        jni.adPCMRelease(context)
    }
}
