package com.zenrimex.testing

import kotlin.math.PI
import kotlin.math.sin

/** A sine tone as 16-bit little-endian PCM, channels interleaved, amplitude 8000. */
fun tone(hz: Double, rate: Int, channels: Int, frames: Int, firstFrame: Int = 0): ByteArray {
    val pcm = ByteArray(frames * channels * 2)
    for (f in 0 until frames) {
        val v = (8000 * sin(2 * PI * hz * (firstFrame + f) / rate)).toInt()
        for (c in 0 until channels) {
            pcm[(f * channels + c) * 2] = v.toByte()
            pcm[(f * channels + c) * 2 + 1] = (v shr 8).toByte()
        }
    }
    return pcm
}

/** How often the first channel of 16-bit little-endian PCM changes sign, from frame [fromFrame] on. */
fun zeroCrossings(pcm: ByteArray, channels: Int, fromFrame: Int = 0): Int {
    var count = 0
    var last = 0
    for (f in fromFrame until pcm.size / (2 * channels)) {
        val v = (pcm[f * channels * 2].toInt() and 0xff) or (pcm[f * channels * 2 + 1].toInt() shl 8)
        if (v != 0) {
            if (last != 0 && (v > 0) != (last > 0)) count++
            last = v
        }
    }
    return count
}
