/*
 * Holds one touch pointer and writes it into a byte array supplied by the caller. It writes four
 * consecutive 4-byte ints starting at offset: pointerId, flag, and the raw float bits of fx and
 * fy, which is 16 bytes in all. The caller must leave room for those 16 bytes. The companion
 * constants are single bits that can be combined with "or" into flag.
 */
package com.zenrimex.utilitytools

import com.zenrimex.utilities.HelperClass

class SimpleTouchInfo(
    private var pointerId: Int, private var flag: Int, private var fx: Float, private var fy: Float
) {
    internal fun fillByteStream(byStream: ByteArray, offset: Int) {
        var offset = offset
        HelperClass.intToByteArray(pointerId, byStream, offset)
        offset += 4
        HelperClass.intToByteArray(flag, byStream, offset)
        offset += 4
        // toRawBits keeps the exact float bit pattern, so a reader can rebuild the same coordinate
        // from the int.
        HelperClass.intToByteArray(fx.toRawBits(), byStream, offset)
        offset += 4
        HelperClass.intToByteArray(fy.toRawBits(), byStream, offset)
    }

    companion object {
        internal val POINTER_FLAG_NEW: Int = (0x00000001) // New pointer
        internal val POINTER_FLAG_INRANGE: Int = (0x00000002)  // Pointer has not departed
        internal val POINTER_FLAG_INCONTACT: Int = (0x00000004) // Pointer is in contact
        internal val POINTER_FLAG_DOWN: Int = (0x00010000) // Pointer went down
        internal val POINTER_FLAG_UPDATE: Int = (0x00020000) // Pointer was updated
        internal val POINTER_FLAG_UP: Int = (0x00040000) // Pointer went up
    }
}
