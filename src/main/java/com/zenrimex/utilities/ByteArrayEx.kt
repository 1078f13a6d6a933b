/*
 * Converts between big-endian byte arrays and Kotlin integer types, with little-endian writers for
 * Int, Long and UShort, and reads length-prefixed UTF-16LE strings. Readers take a source array
 * and a start offset and return the value. Writers are extensions that fill a caller-supplied
 * array at an offset, and the toByteArray and toByteArrayLE overloads near the end forward to
 * them. No bounds are checked, so an offset too close to the end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.zenrimex.utilities

import android.util.Log
import kotlin.text.Charsets

class ByteArrayEx{
    companion object{

        /**
         * Most significant byte first: bytes 0x12, 0x34 get shifts 8 then 0, giving 0x1200 + 0x34
         * = 0x1234; masking with 0xFF stops a negative byte from sign-extending.
         */
        fun byteArrayToUShort(byteArray: ByteArray, offset: Int): UShort{
            var value = 0
            for (i in 0 until 2) {
                val shift = (2 - 1 - i) * 8
                value += ((byteArray[i + offset].toInt() and 0x000000FF shl shift))
            }
            return value.toUShort()
        }

        /**
         * The sum wraps into the sign bit: bytes FF FF FF FE give -16777216 + 0xFF0000 + 0xFF00 +
         * 0xFE = -2.
         */
        fun byteArrayToInt(byteArray: ByteArray, offset: Int): Int{
            var value = 0
            for (i in 0 until 4) {
                val shift = (4 - 1 - i) * 8
                value += ((byteArray[i + offset].toInt() and 0x000000FF shl shift))
            }
            return value
        }

        /**
         * Same arithmetic as byteArrayToInt; toUInt keeps the bits, so FF FF FF FE gives
         * 4294967294 instead of -2.
         */
        fun byteArrayToUInt(byteArray: ByteArray, offset: Int): UInt{
            var value = 0
            for (i in 0 until 4) {
                val shift = (4 - 1 - i) * 8
                value += ((byteArray[i + offset].toInt() and 0x000000FF shl shift))
            }
            return value.toUInt()
        }

        fun byteArrayToULong(byteArray: ByteArray, offset: Int): ULong{
            var value: Long = 0
            for (i in 0 until 8) {
                val shift = (8 - 1 - i) * 8
                // Converting to Long before masking keeps shifts up to 56 bits inside 64-bit
                // arithmetic.
                value += ((byteArray[i + offset].toLong() and 0x000000FF shl shift))
            }
            return value.toULong()
        }

        /**
         * Big-endian: i = 0 stores the lowest byte at offset + 7 and i = 7 stores the highest at
         * offset.
         */
        fun ULong.toByteArray(byteArray: ByteArray, offset: Int = 0){
            for (i in 0..7){
                byteArray[7 - i + offset] = (this shr (8 * i)).toByte()
            }
        }

        fun Long.toByteArray(byteArray: ByteArray, offset: Int = 0){
            for (i in 0..7){
                // ushr versus shr does not change the low byte kept by toByte for shifts up to 56,
                // so negative values encode the same either way.
                byteArray[7 - i + offset] = (this ushr 8 * i).toByte()
            }
        }

        fun Long.toByteArrayLE(byteArray: ByteArray, offset: Int = 0){
            for (i in 0..7){
                // Lowest byte first: 1L becomes 01 00 00 00 00 00 00 00.
                byteArray[i + offset] = (this ushr 8 * i).toByte()
            }
        }

        /**
         * Allocates a fresh 4-byte array; 0x01020304u gives 01 02 03 04.
         */
        fun intToByteArray(value: UInt): ByteArray {
            val b = ByteArray(4)
            for (i in 0..3) {
                b[3 - i] = (value shr (8 * i)).toByte()
            }
            return b
        }

        fun Int.toByteArray(byteArray: ByteArray, offset: Int = 0){
            for (i in 0..3) {
                byteArray[3 - i + offset] = (this shr (8 * i)).toByte()
            }
        }

        fun Int.toByteArrayLE(byteArray: ByteArray, offset: Int = 0){
            for (i in 0..3) {
                byteArray[i + offset] = (this shr (8 * i)).toByte()
            }
        }

        fun UInt.toByteArray(byteArray: ByteArray, offset: Int = 0){
            for (i in 0..3) {
                byteArray[3 - i + offset] = (this shr (8 * i)).toByte()
            }
        }

        fun UShort.toByteArray(byteArray: ByteArray, offset: Int = 0){
            // Widened to UInt so the shifts run on 32 bits; 0xABCD is written as AB then CD.
            val int32Value = toUInt()
            for (i in 0..1) {
                byteArray[1 - i + offset] = (int32Value shr (8 * i)).toByte()
            }
        }

        fun UShort.toByteArrayLE(byteArray: ByteArray, offset: Int = 0){
            val int32Value = toUInt()
            for (i in 0..1) {
                byteArray[i + offset] = (int32Value shr (8 * i)).toByte()
            }
        }

        /**
         * Same bytes as UInt.toByteArray, but offset has no default.
         */
        fun intToByteArray(value: UInt, byteArray: ByteArray, offset: Int){
            for (i in 0..3) {
                byteArray[offset + 3 - i] = (value shr (8 * i)).toByte()
            }
        }

        // The same writers called in the static form ByteArrayEx.toByteArray(value, byteArray, offset)
        // and ByteArrayEx.toByteArrayLE(value, byteArray, offset)
        @JvmName("intToBytes") fun toByteArray(value: Int, byteArray: ByteArray, offset: Int = 0) = value.toByteArray(byteArray, offset)
        @JvmName("uintToBytes") fun toByteArray(value: UInt, byteArray: ByteArray, offset: Int = 0) = value.toByteArray(byteArray, offset)
        @JvmName("longToBytes") fun toByteArray(value: Long, byteArray: ByteArray, offset: Int = 0) = value.toByteArray(byteArray, offset)
        @JvmName("ulongToBytes") fun toByteArray(value: ULong, byteArray: ByteArray, offset: Int = 0) = value.toByteArray(byteArray, offset)
        @JvmName("ushortToBytes") fun toByteArray(value: UShort, byteArray: ByteArray, offset: Int = 0) = value.toByteArray(byteArray, offset)
        @JvmName("intToBytesLE") fun toByteArrayLE(value: Int, byteArray: ByteArray, offset: Int = 0) = value.toByteArrayLE(byteArray, offset)
        @JvmName("longToBytesLE") fun toByteArrayLE(value: Long, byteArray: ByteArray, offset: Int = 0) = value.toByteArrayLE(byteArray, offset)

        /**
         * Expects a 4-byte big-endian byte count, then that many UTF-16LE bytes; returns bytes
         * consumed and the text, so a count of 6 yields Pair(10, a three-character string).
         */
        fun byteArrayToString(byteArray: ByteArray, offset: Int): Pair<Int, String>{
            val stringLen = byteArrayToUInt(byteArray, offset).toInt()
            Log.e("ds","byteArrayToString $stringLen")
            return Pair(4 + stringLen, String(byteArray, offset + 4, stringLen, Charsets.UTF_16LE))
        }

    }
}
