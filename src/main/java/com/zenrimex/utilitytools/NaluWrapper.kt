/*
 * Packs H.264 NAL units into numbered packets and hands them to a callback. A unit shorter than
 * naluSize goes out whole, behind a 2-byte sequence number and a zero indicator byte. A larger
 * unit is cut into naluSliceSize pieces. Each piece is prefixed with the sequence number, a
 * type-28 indicator and a header byte carrying first/last flags and the original type. One
 * NaluPacket buffer and one sequence counter are reused across calls, so the callback receives the
 * same array each time and must use or copy it before returning.
 */
package com.zenrimex.utilitytools

import com.zenrimex.utilities.ByteArrayEx
import kotlin.experimental.and
import kotlin.experimental.or

class NaluWrapper(val event: NaluEvent) {

    interface NaluEvent {
        /**
         * feed callback, return non-zero if failed to feed packet,
         * 0 on success
         */
        fun onGotNaluPacket(nalu : ByteArray, length: Int) : Int
    }

    companion object{
        /**
         * The largest unfragmented unit, 16369 bytes, plus its 3 prefix bytes fills naluPacketSize
         * exactly, as does a full 16368-byte slice plus 4 prefix bytes.
         */
        const val naluPacketSize = 16372
        const val naluSize = 16370
        const val naluSliceSize = 16368
    }

    class NaluPacket{
        val data = ByteArray(naluPacketSize)
        /**
         * The sequence number occupies bytes 0-1, and the indicator and header bytes follow at 2
         * and 3.
         */
        var sequenceID
            get()= ByteArrayEx.byteArrayToUShort(data, 0)
            set(value)    { ByteArrayEx.toByteArray(value, data) }

        var indicator : Byte
            get() = data[2]
            set(value) { data[2] = value }

        var header : Byte
            get() = data[3]
            set(value) { data[3] = value }
    }

    /**
     * The counter wraps modulo 0xFFFF, so it runs from 0 to 65534 and 65534 is followed by 0.
     */
    private var sequenceID : UShort = 0u
    private val naluPacket = NaluPacket()

    /**
     * split the individual data read into H264 into smaller parts (16368byte/frame), and pass them to [event]
     * @param data - individual data nal
     * @return 0: succ, < 0, failed
     */
    fun feed(data: ByteArray) : Int {
        if (data.size < naluSize) {

            naluPacket.sequenceID = sequenceID
            naluPacket.indicator = 0
            // In an unfragmented packet, byte 3 holds payload rather than a header, so the
            // callback gets data.size + 3 bytes.
            System.arraycopy(data, 0, naluPacket.data, 3, data.size)
            // A non-zero callback result stops at once without advancing the counter, and the same
            // holds for -2 and -3 below.
            if (event.onGotNaluPacket(naluPacket.data, data.size + 3) != 0) {
                return -1
            }
            sequenceID = ((sequenceID + 1u) % 0xFFFFu).toUShort()
        } else {
            // too large, split data into slices
            var packetCount = data.size / naluSliceSize
            val remainSize = data.size % naluSliceSize
            // This adds one packet for a partial tail. For example, 40000 bytes gives 2 full
            // slices with 7264 left over, so 3 packets.
            packetCount += remainSize.coerceAtLeast(0).coerceAtMost(1)

            // The type bit in indicator field and data field have different meanings
            naluPacket.indicator = (data[0] and 0x1F.inv().toByte())
            naluPacket.indicator =  (naluPacket.indicator or 0x1C)
            naluPacket.header = 0
            // The header keeps the unit's original 5-bit type. Because the header persists across
            // iterations, the 0x80 and 0x40 flags are set or cleared on every slice.
            naluPacket.header = (naluPacket.header or (data[0] and 0x1F))
            for (i in 0 until packetCount) {
                val offset = i * naluSliceSize

                // This is the count of bytes left from this offset, and only the tail can fall
                // below naluSliceSize.
                val fragmentSize = data.size - offset

                // mark first slice
                if (i == 0) {
                    naluPacket.header = (naluPacket.header or 0x80.toByte())
                } else {
                    naluPacket.header = (naluPacket.header and 0x7F.toByte())
                }

                // mark last slice
                if (i == packetCount - 1) {
                    naluPacket.header = (naluPacket.header or 0x40.toByte())
                } else {
                    naluPacket.header = (naluPacket.header and 0x40.inv().toByte())
                }


                // packet/slice sequenceID
                naluPacket.sequenceID = sequenceID

                // For 40000 bytes, the tail at offset 32736 is 7264 bytes and goes out as 7268. If
                // the size is an exact multiple of naluSliceSize, every slice is sent full.
                if (fragmentSize < naluSliceSize) {
                    System.arraycopy(data, offset, naluPacket.data, 4, fragmentSize)
                    if (event.onGotNaluPacket(naluPacket.data, fragmentSize + 4) != 0)
                    {  return -2 }
                } else {
                    System.arraycopy(data, offset, naluPacket.data, 4, naluSliceSize)
                    // A full slice plus its 4 prefix bytes fills the whole packet array.
                    if (event.onGotNaluPacket(naluPacket.data, naluPacket.data.size) != 0)
                    { return -3 }
                }
                sequenceID = ((sequenceID + 1u) % 0xFFFFu).toUShort()
            }
        }
        return 0
    }
}
