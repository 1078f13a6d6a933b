/*
 * Tracks an H.264 stream: cached SPS and PPS parameter sets, a frame queue, a shared frame flow
 * and running frame and byte totals. A buffer's NAL unit type is read from the byte right after an
 * Annex B start code at its very beginning. Rates in getStreamStats are totals divided by the
 * seconds since construction or the last clearBuffer. createStreamHeaders joins SPS then PPS only
 * when both are set, and release clears them. createRtpPackets splits oversized frames into FU-A
 * fragments.
 */
package com.zenrimex.core.camera

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class H264StreamHandler {
    
    companion object {
        private const val TAG = "H264StreamHandler"
        private const val MAX_BUFFER_SIZE = 5 * 1024 * 1024 // 5MB buffer
        private const val NAL_UNIT_TYPE_SPS = 7
        private const val NAL_UNIT_TYPE_PPS = 8
        private const val NAL_UNIT_TYPE_IDR = 5
        private const val NAL_UNIT_TYPE_NON_IDR = 1
    }
    
    private val frameQueue = ConcurrentLinkedQueue<H264Frame>()
    private var spsData: ByteArray? = null
    private var ppsData: ByteArray? = null
    
    private val streamScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val _frameFlow = MutableSharedFlow<H264Frame>(replay = 0, extraBufferCapacity = 100)
    val frameFlow: SharedFlow<H264Frame> = _frameFlow.asSharedFlow()
    
    private val frameCounter = AtomicLong(0)
    private var totalFrames = 0L
    private var totalBytes = 0L
    private var lastStatsTime = System.currentTimeMillis()
    
    /**
     * equals and hashCode use only frameNumber, so two frames with the same number are equal even
     * when their bytes differ.
     */
    data class H264Frame(
        val data: ByteArray,
        val timestamp: Long,
        val frameNumber: Long,
        val nalUnitType: Int,
        val isKeyFrame: Boolean
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as H264Frame
            return frameNumber == other.frameNumber
        }
        
        override fun hashCode(): Int {
            return frameNumber.hashCode()
        }
    }
    
    data class StreamStats(
        val totalFrames: Long,
        val totalBytes: Long,
        val framesPerSecond: Double,
        val bitsPerSecond: Long
    )
    
    /**
     * Returns the low five bits of the header byte after the start code, e.g. header 0x65 gives
     * 0x65 and 0x1F = 5 (IDR); returns -1 when there is no start code or no byte after it.
     */
    private fun extractNalUnitType(data: ByteArray): Int {
        // Find NAL unit start code (0x00 0x00 0x00 0x01 or 0x00 0x00 0x01)
        var offset = findStartCodeSize(data)
        if (offset > 0 && data.size > offset) {
            // NAL unit header byte
            val nalHeader = data[offset].toInt() and 0xFF
            return nalHeader and 0x1F // Last 5 bits
        }
        return -1
    }
    
    /**
     * Checks only at index 0 and returns the start code length, or 0 when none is there; the
     * buffer is never searched further in.
     */
    private fun findStartCodeSize(data: ByteArray): Int {
        // Check for 4-byte start code
        if (data.size >= 4 && 
            data[0] == 0.toByte() && data[1] == 0.toByte() && 
            data[2] == 0.toByte() && data[3] == 1.toByte()) {
            return 4
        }
        // Check for 3-byte start code
        if (data.size >= 3 && 
            data[0] == 0.toByte() && data[1] == 0.toByte() && 
            data[2] == 1.toByte()) {
            return 3
        }
        return 0
    }
    
    /**
     * SPS and PPS units also count as key frames, so parameter set buffers get isKeyFrame true.
     */
    private fun isKeyFrame(nalUnitType: Int): Boolean {
        return nalUnitType == NAL_UNIT_TYPE_IDR || 
               nalUnitType == NAL_UNIT_TYPE_SPS || 
               nalUnitType == NAL_UNIT_TYPE_PPS
    }
    
    private fun updateStats(frameSize: Int) {
        totalFrames++
        totalBytes += frameSize
    }
    
    fun getStreamStats(): StreamStats {
        val currentTime = System.currentTimeMillis()
        // Example: 300 frames and 1,500,000 bytes over 10 s give 30 fps and 1,200,000 bits per
        // second; if no whole millisecond has passed, both rates are 0.
        val timeDiff = (currentTime - lastStatsTime) / 1000.0
        
        val fps = if (timeDiff > 0) totalFrames / timeDiff else 0.0
        val bps = if (timeDiff > 0) ((totalBytes * 8) / timeDiff).toLong() else 0L
        
        return StreamStats(
            totalFrames = totalFrames,
            totalBytes = totalBytes,
            framesPerSecond = fps,
            bitsPerSecond = bps
        )
    }
    
    fun getParameterSets(): Pair<ByteArray?, ByteArray?> {
        return Pair(spsData, ppsData)
    }
    
    fun createStreamHeaders(): ByteArray? {
        val sps = spsData
        val pps = ppsData
        
        if (sps != null && pps != null) {
            // ByteArrayOutputStream.write(ByteArray) is declared to throw IOException, so a
            // failure is logged and null is returned.
            try {
                val baos = ByteArrayOutputStream()
                baos.write(sps)
                baos.write(pps)
                return baos.toByteArray()
            } catch (e: IOException) {
                Log.e(TAG, "Error creating stream headers", e)
            }
        }
        return null
    }
    
    fun clearBuffer() {
        frameQueue.clear()
        totalFrames = 0
        totalBytes = 0
        // Restarting the stats clock makes rates count only frames after the clear; SPS and PPS
        // stay cached.
        lastStatsTime = System.currentTimeMillis()
        Log.d(TAG, "Stream buffer cleared")
    }
    
    fun release() {
        // Cancelling the scope stops its coroutines; with the parameter sets nulled,
        // createStreamHeaders returns null afterwards.
        streamScope.cancel()
        frameQueue.clear()
        spsData = null
        ppsData = null
        
        Log.d(TAG, "H264StreamHandler released")
    }
    
    // Helper function to create RTP-compatible packets if needed
    fun createRtpPackets(frame: H264Frame, maxPacketSize: Int = 1400): List<ByteArray> {
        val packets = mutableListOf<ByteArray>()
        val data = frame.data
        
        // Frames that fit are sent whole, start code included.
        if (data.size <= maxPacketSize) {
            // Single packet
            packets.add(data)
        } else {
            // Fragment using FU-A (Fragmentation Unit A)
            val startCodeSize = findStartCodeSize(data)
            // An oversized buffer without a leading start code yields an empty list.
            if (startCodeSize > 0) {
                val nalHeader = data[startCodeSize]
                val nalType = nalHeader.toInt() and 0x1F
                // Masking with 0x60 keeps the NRI bits so the FU indicator carries them alongside
                // type 28.
                val nalRefIdc = nalHeader.toInt() and 0x60
                
                // Fragments carry only the payload; a receiver rebuilds the header from the FU
                // indicator and FU header.
                var offset = startCodeSize + 1 // Skip start code and NAL header
                var isFirst = true
                
                while (offset < data.size) {
                    val remaining = data.size - offset
                    // With maxPacketSize 1400 and 2000 bytes after a 4-byte start code, offset
                    // starts at 5: the first fragment is 1398 bytes, the next is the last 597,
                    // giving packets of 1400 and 599 bytes. For a 1401-byte frame the first
                    // fragment is cut one byte short, so the start and end bits never share a
                    // packet.
                    val fragmentSize = if (isFirst && remaining in 2..(maxPacketSize - 2)) {
                        remaining - 1 // Keep start and end bits in separate fragments
                    } else {
                        minOf(remaining, maxPacketSize - 2) // Leave room for FU headers
                    }
                    
                    // Create FU-A header
                    val fuIndicator = (nalRefIdc or 28) // Type 28 = FU-A
                    // The start bit is tested first, so a first fragment never also gets the end
                    // bit.
                    val fuHeader = if (isFirst) {
                        0x80 or nalType // Start bit set
                    } else if (offset + fragmentSize >= data.size) {
                        0x40 or nalType // End bit set
                    } else {
                        nalType // Middle fragment
                    }
                    
                    // Create packet with FU headers
                    val packet = ByteArray(fragmentSize + 2)
                    packet[0] = fuIndicator.toByte()
                    packet[1] = fuHeader.toByte()
                    
                    // Copy fragment data
                    System.arraycopy(data, offset, packet, 2, fragmentSize)
                    
                    packets.add(packet)
                    offset += fragmentSize
                    isFirst = false
                }
            }
        }
        
        return packets
    }
}
