/*
 * Parses one fixed-size 548-byte record from a byte array into a file or drive entry: attribute
 * flags, three timestamps, a size split into two 32-bit halves, and a UTF-16LE name. fromStream
 * reads the name first by scanning the 520 bytes after offset 28 for a two-byte zero unit, and it
 * gives null when there is none. It then sets isDrive from the first four bytes and reads the
 * numeric fields at fixed offsets. The cFileName and displayName fields are Compose state, so
 * composables that read them recompose when they change.
 */
package com.zenrimex.core.ui.mycomputer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenrimex.utilities.ByteArrayEx
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class MFileInfo {

    /**
     * True when any of the record's first four bytes is positive; only fromStream sets it.
     */
    internal var isDrive = false
    /**
     * Raw 32-bit attribute word from offset 4, meant to be tested against the FILE_ATTRIBUTE_
     * masks below.
     */
    internal var iFileAttributes: UInt = 0u
    /**
     * The three times are in milliseconds, made from 32-bit second counts, and stay 0 until
     * fromStream fills them.
     */
    internal var creationTime = 0L
    internal var lastAccessTime = 0L
    internal var lastWriteTime = 0L
    /**
     * The size is kept as the two 32-bit halves read from offsets 20 and 24; nothing in this class
     * joins them.
     */
    internal var nFileSizeHigh: UInt = 0u
    internal var nFileSizeLow: UInt = 0u
    internal var cFileName: String? by mutableStateOf(null)
    internal var displayName: String? by mutableStateOf(null)

    companion object {
        // Bytes in one record; the name field takes the last 520 of them, from offset 28 to 547.
        const val STRUCT_SIZE = 548
        private const val OFFSET_BBRIVE = 0
        private const val OFFSET_FILEATTR = 4
        private const val OFFSET_CreationTime = 8
        private const val OFFSET_LastAccessTime = 12
        private const val OFFSET_LastWriteTime = 16
        private const val OFFSET_nFileSizeHigh = 20
        private const val OFFSET_nFileSizeLow = 24
        private const val OFFSET_cFileName = 28

        // Each mask is a single distinct bit, so several can be combined with or and tested with
        // and against iFileAttributes.
        const val FILE_ATTRIBUTE_ARCHIVE = 0x20
        const val FILE_ATTRIBUTE_COMPRESSED = 0x800
        const val FILE_ATTRIBUTE_DEVICE = 0x40
        const val FILE_ATTRIBUTE_DIRECTORY = 0x10
        const val FILE_ATTRIBUTE_ENCRYPTED = 0x4000
        const val FILE_ATTRIBUTE_HIDDEN = 0x2
        const val FILE_ATTRIBUTE_INTEGRITY_STREAM = 0x8000
        const val FILE_ATTRIBUTE_NORMAL = 0x80
        const val FILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 0x2000
        const val FILE_ATTRIBUTE_NO_SCRUB_DATA = 0x20000
        const val FILE_ATTRIBUTE_OFFLINE = 0x1000
        const val FILE_ATTRIBUTE_READONLY = 0x1
        const val FILE_ATTRIBUTE_REPARSE_POINT = 0x400
        const val FILE_ATTRIBUTE_SPARSE_FILE = 0x200
        const val FILE_ATTRIBUTE_SYSTEM = 0x4
        const val FILE_ATTRIBUTE_TEMPORARY = 0x100
        const val FILE_ATTRIBUTE_VIRTUAL = 0x10000
        // The DRIVE_ values are sequential codes from 0 to 6, not bits, so a code is matched by
        // equality rather than by masking.
        const val DRIVE_UNKNOWN = 0
        const val DRIVE_NO_ROOT_DIR = 1
        const val DRIVE_REMOVABLE = 2
        const val DRIVE_FIXED = 3
        const val DRIVE_REMOTE = 4
        const val DRIVE_CDROM = 5
        const val DRIVE_RAMDISK = 6

        @Throws(UnsupportedEncodingException::class)
        internal fun fromStream(rawBytes: ByteArray, offset: Int): MFileInfo? {
            val file = MFileInfo()
            // the file name is a UTF-16LE string ended by two zero bytes
            var actualLen = 0
            run {
                var i = 0
                // Counts bytes, in 2-byte steps, up to the first 2-byte unit that is zero.
                while (i < STRUCT_SIZE - OFFSET_cFileName) {
                    // Only an aligned unit of 00 00 stops the scan, so a character whose low byte
                    // is zero but whose high byte is not, such as 00 01, is kept. The i bound
                    // keeps the second byte's index inside the record.
                    if (rawBytes[i + offset + OFFSET_cFileName].toInt() == 0 && i < STRUCT_SIZE - OFFSET_cFileName - 1 && rawBytes[i + offset + OFFSET_cFileName + 1].toInt() == 0) break
                    actualLen += 2
                    i += 2
                }
            }
            // The whole 520-byte field held no terminator, for example 260 non-zero units, so the
            // record is rejected rather than given an unterminated name.
            if (actualLen == STRUCT_SIZE - OFFSET_cFileName) return null
            // "A" is 41 00 followed by 00 00, so the scan stops after 2 bytes. Rounding up to an
            // even length keeps whole 2-byte units.
            if (actualLen % 2 == 1) {
                ++actualLen
            }

            // The copy excludes the terminator; an empty name gives actualLen 0 and so an empty
            // string.
            val fileNameBytes = ByteArray(actualLen)
            System.arraycopy(rawBytes, offset + OFFSET_cFileName, fileNameBytes, 0, actualLen)
            file.cFileName = String(fileNameBytes, Charset.forName("UTF-16LE"))
            file.isDrive = false
            run {
                var i = 0
                while (i < 4) {
                    // Bytes compare as signed values here, so only values 1 to 127 count; a record
                    // starting 00 00 03 00 gives true, and four zero bytes give false.
                    if (rawBytes[i + offset] > 0) {
                        file.isDrive = true
                        break
                    }
                    ++i
                }
            }
            // Each numeric field is read at its fixed offset in the byte order that
            // ByteArrayEx.byteArrayToUInt defines.
            file.iFileAttributes = ByteArrayEx.byteArrayToUInt(rawBytes, offset + OFFSET_FILEATTR)
            // Seconds become milliseconds in 64-bit arithmetic, so today's dates do not wrap;
            // 1000 s gives 1000000.
            file.creationTime = ByteArrayEx.byteArrayToUInt(rawBytes, offset + OFFSET_CreationTime).toLong() * 1000L //second to millisecond
            file.lastAccessTime = ByteArrayEx.byteArrayToUInt(rawBytes, offset + OFFSET_LastAccessTime).toLong() * 1000L //second to millisecond
            file.lastWriteTime = ByteArrayEx.byteArrayToUInt(rawBytes, offset + OFFSET_LastWriteTime).toLong() * 1000L //second to millisecond
            file.nFileSizeHigh = ByteArrayEx.byteArrayToUInt(rawBytes, offset + OFFSET_nFileSizeHigh)
            file.nFileSizeLow = ByteArrayEx.byteArrayToUInt(rawBytes, offset + OFFSET_nFileSizeLow)
            return file
        }
    }
}
