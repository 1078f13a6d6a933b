package com.zenrimex.utilitytools

import android.util.Log
import com.zenrimex.utilities.ByteArrayEx
import java.nio.ByteBuffer

/**
 * Nalu data consists of slice packets, slice0-sliceN,
 * a reconstructed Nalu can be synthesized from these slices if no slice got missing/broken
 *
 * @param startCode special nalu start code, null if there is no special start code
 * @param sliceBrokenListener feedback to the video source provider about the broken nalu slice
 */
class NaluPacketParser(
        private val startCode: ByteArray?,
        private val sliceBrokenListener: SliceBrokenListener?
) {
    /**
     * raw Nalu slices. Note that an element might have a length larger than
     * the actual size. To get the valid information, use sliceCount/sliceSizes
     *
     * the size will be enlarged to improve incremental performance
     */
    private var sliceCount: Int = 0
    private val sliceBuffers = ArrayList<ByteArray>(8)
    private val sliceSizes = ArrayList<Int>(8)
    private fun sliceClear() {
        sliceCount = 0
    }

    /**
     * Slice buffers are reused across NALUs and only ever grow; sliceSizes, not the array length,
     * holds each slice's valid byte count.
     */
    private fun slicePushBack(data: ByteArray, offset: Int, size: Int) {
        if (sliceCount >= sliceBuffers.size) {
            sliceBuffers.add(ByteArray(size))
            sliceSizes.add(0)
        }

        if (size > sliceBuffers[sliceCount].size) {
            sliceBuffers[sliceCount] = ByteArray(size)
        }
        System.arraycopy(data, offset, sliceBuffers[sliceCount], 0, size)
        sliceSizes[sliceCount] = size
        ++sliceCount
    }


    /**
     * compute the distance between 2 sequence numbers
     *
     * @return distance(id1, id0) = (id0 + 0xFFFF - id1)% 0xFFFF
     */
    private fun sequenceDistance(s0: UShort, s1: UShort): Int {
        // Sequence IDs wrap at 0xFFFF, as NaluWrapper produces them. For s0 = 0 and s1 = 0xFFFE
        // the result is (0 + 0xFFFF - 0xFFFE) % 0xFFFF = 1, the same distance as from 4 to 5.
        return ((s0 + 0xFFFFu - s1) % 0xFFFFu).toInt()
    }


    /**
     * the final Nalu data will be write here and returned by
     * [reconstructNalu]
     */
    private var finalNalu = ByteBuffer.allocate(100)


    /**
     * an optimized parameter for accessing the Nalu slice payload
     */
    class NaluSlice {
        companion object {
            /**
             * Five bytes come before the payload: a 2-byte sequence ID, the NALU type, the
             * first-slice flag and the last-slice flag, as written by setMetaData.
             */
            const val DATA_OFFSET = 5
            fun allocate(size: Int) = NaluSlice().apply { array = ByteArray(size) }
            fun wrap(byteArray: ByteArray, offset : Int, size : Int) : NaluSlice = NaluSlice().apply {
                array = byteArray
                this.offset = offset
                dataLength = size
            }
        }

        /**
         * the byte-array that uses to store Nalu slice data
         */
        lateinit var array: ByteArray


        var offset = 0


        /**
         * the size of the Nalu slice data, including header, sequence ID
         */
        var dataLength: Int = DATA_OFFSET


        /**
         * the length of Nalu data
         */
        val rawLength
            get() = dataLength - DATA_OFFSET

        val sequenceID: UShort
            get() = ByteArrayEx.byteArrayToUShort(array, offset)

        /**
         * copy the data from the provided buffer to this slice
         * store the data with an offset 5, reserved for header, sequence ID
         */
        fun setRawData(src: ByteArray, srcOffset: Int, length: Int) {
            // The caller must make sure array holds offset + DATA_OFFSET + length bytes.
            System.arraycopy(src, srcOffset, array, offset + DATA_OFFSET, length)
            dataLength = length + DATA_OFFSET
        }

        /**
         * set the header, sequence ID
         */
        fun setMetaData(sequenceID: UShort, naluType: UByte, isFirstSlice: Boolean, isLastSlice: Boolean) {
            ByteArrayEx.toByteArray(sequenceID, array, offset)
            array[offset + 2] = naluType.toByte()
            array[offset + 3] = if (isFirstSlice) 1 else 0
            array[offset + 4] = if (isLastSlice) 1 else 0
        }


        /**
         * change the size of the data array
         */
        fun reallocate(size: Int) {
            array = ByteArray(size)
        }
    }

    /**
     * the Nalu slice data wrapper, used as a temporal holder for packet payload,
     * and a member variable that used for [tempSlice]
     */
    var naluSliceBuf = NaluSlice.allocate(64)


    /**
     * a member variable to reduce cost when adding a new [NaluSlice]
     */
    private val tempSlice = NaluSlice().apply { array = ByteArray(0) }

    /**
     * add a new slice to the already stored slice buffers
     *
     * @param slice data slice, discarded after function returns
     * @return whether this slice makes qualifies a valid complete Nalu
     */
    private fun addSlice(slice: NaluSlice): Boolean {

        // check slice is valid
        if (sliceCount > 0) {
            // tempSlice only views the last stored slice, so no slice object is allocated per
            // packet.
            tempSlice.array = sliceBuffers[sliceCount-1]
            tempSlice.offset = 0
            tempSlice.dataLength = sliceSizes[sliceCount - 1]
            // Only the slice directly after the last stored one is accepted. After a gap or a
            // duplicate, every later slice also fails this check, so nothing is rebuilt until the
            // next first slice.
            if (sequenceDistance(slice.sequenceID, tempSlice.sequenceID) == 1) {
                slicePushBack(slice.array, slice.offset, slice.dataLength)
            }else {
                Log.w("ds", "slice is NOT valid, drop it, $sliceCount, ${slice.sequenceID}, ${tempSlice.sequenceID}")
                sliceBrokenListener?.onBroken(slice.array[slice.offset + 2].toUByte())
                return false
            }
        }else{
            // A non-first slice with no stored first slice cannot start a NALU and is dropped.
            return false
        }

        return true
    }

    /**
     * reconstruct the processed Nalu slices that have size : [sliceCount] with size : [sliceSizes]
     */
    private fun reconstructNalu(): ByteBuffer {
        val naluDataSize = startCode?.size ?: 0
        if (naluDataSize > finalNalu.capacity()) {
            // reallocate
            finalNalu = ByteBuffer.allocate(naluDataSize * 2)
        }
        var copiedSize = 0
        startCode?.let {
            System.arraycopy(it, 0, finalNalu.array(), 0, it.size)
            copiedSize += it.size
        }
        for (i in 0 until sliceCount) {
            tempSlice.array = sliceBuffers[i]
            tempSlice.offset = 0
            tempSlice.dataLength = sliceSizes[i]
            val frameSize = tempSlice.rawLength
            val posRes = copiedSize + frameSize;
            // Grows to whichever is larger, double the capacity or the exact need. With capacity
            // 100, 4 bytes copied and a 16368-byte slice, the new size is 16372.
            if (posRes > finalNalu.capacity()) {
                val tmp = ByteBuffer.allocate(Math.max(finalNalu.capacity() * 2, posRes))
                System.arraycopy(
                        finalNalu.array(), 0,
                        tmp.array(), 0, copiedSize
                )
                finalNalu = tmp
            }
            System.arraycopy(tempSlice.array, tempSlice.offset + NaluSlice.DATA_OFFSET, finalNalu.array(), copiedSize, frameSize)
            copiedSize += frameSize
        }
        // The same buffer is refilled by the next complete NALU, so its contents stay valid only
        // until then.
        finalNalu.rewind()
        finalNalu.limit(copiedSize)
        return finalNalu
    }


    /**
     * the single Nalu holder that has no slices
     */
    private var singleNaluBuf = ByteBuffer.allocate(100)

    /**
     * insert new packet to the nalu packet queue
     *
     * @return the complete Nalu, or null if it is not complete yet
     */
    fun insertPacket(rawPacket: ByteArray, offset: Int, size: Int): ByteBuffer? {
        // Packet layout: a 2-byte sequence ID, then an indicator byte whose low 5 bits give the
        // type.
        val sequenceID = ByteArrayEx.byteArrayToUShort(rawPacket, offset)
        val startIndex = offset + 2
        val naluType = rawPacket[startIndex].toUByte() and 0x1Fu
        var isFirstSlice: Boolean
        var isLastSlice: Boolean
        var naluDataSize: Int
        // Type 0x1C marks a fragment. The next byte carries 0x80 for the first slice, 0x40 for the
        // last, and the original type in its low 5 bits. The payload starts at offset + 4.
        if (naluType.toInt() == 0x1C) {
            val header = rawPacket[offset + 3].toUByte()
            isFirstSlice = (header and 0x80u) > 0.toUByte()
            isLastSlice = (header and 0x40u) > 0.toUByte()
            val originalType = header and 0x1Fu
            naluDataSize = size - 4
            if (naluDataSize + NaluSlice.DATA_OFFSET > naluSliceBuf.array.size) {
                // reallocate
                naluSliceBuf.reallocate(naluDataSize + NaluSlice.DATA_OFFSET)
            }
            naluSliceBuf.setRawData(rawPacket, offset + 4, naluDataSize)
            naluSliceBuf.setMetaData(sequenceID = sequenceID, naluType = originalType, isFirstSlice = isFirstSlice, isLastSlice = isLastSlice)

            // A first slice discards any unfinished NALU and starts collecting anew.
            if (isFirstSlice) {
                sliceClear()
                slicePushBack(naluSliceBuf.array, naluSliceBuf.offset, naluSliceBuf.dataLength)
            }else{
                // Only a last slice that continues the sequence yields a NALU; the result of
                // adding a middle slice is ignored.
                if (isLastSlice) {
                    val success = addSlice(naluSliceBuf)
                    if (success) {
                        return reconstructNalu()
                    }
                }else {
                    // middle slice
                    addSlice(naluSliceBuf)

                }
            }
        } else {

            // Type 0 is the unfragmented form NaluWrapper sends. Its payload starts at offset + 3
            // and gets no start code.
            if (naluType.toInt() == 0) {
                naluDataSize = size - 3
                if (naluDataSize > singleNaluBuf.capacity()) {
                    singleNaluBuf = ByteBuffer.allocate(naluDataSize)
                }
                singleNaluBuf.rewind()
                System.arraycopy(rawPacket, offset + 3, singleNaluBuf.array(), 0, naluDataSize)
                singleNaluBuf.limit(naluDataSize)
                // singleNaluBuf is reused by the next single packet, so the returned buffer must
                // be consumed before then.
                return singleNaluBuf
            } else {
                // Without a start code, the indicator byte itself is returned as the first byte of
                // the NALU.
                startCode?:let {
                    naluDataSize = size - 2
                    if (naluDataSize > singleNaluBuf.capacity()) {
                        singleNaluBuf = ByteBuffer.allocate(naluDataSize)
                    }
                    singleNaluBuf.rewind()
                    System.arraycopy(rawPacket, startIndex, singleNaluBuf.array(), 0, naluDataSize)
                    singleNaluBuf.limit(naluDataSize)
                    return singleNaluBuf
                }
                naluDataSize = startCode.size + (size - 2)
                if (naluDataSize > singleNaluBuf.capacity()) {
                    singleNaluBuf = ByteBuffer.allocate(naluDataSize)
                }
                singleNaluBuf.rewind()
                System.arraycopy(startCode, 0, singleNaluBuf.array(), 0, startCode.size)
                System.arraycopy(rawPacket, startIndex, singleNaluBuf.array(), startCode.size, size - 2)
                singleNaluBuf.limit(naluDataSize)
                return singleNaluBuf
            }
        }
        // Returns null for a first or middle slice, and for a last slice that breaks the sequence.
        return null
    }


    interface SliceBrokenListener {
        fun onGotKeyFrame()
        fun onBroken(naluType: UByte)
    }
}
