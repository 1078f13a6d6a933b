/*
 * Decodes one fixed-layout binary record that describes a file or drive into an MFSPFile.
 * fromStream reads the drive marker from the first four bytes, then a 4-byte attribute mask, three
 * 4-byte timestamps in seconds and two 4-byte size values. The UTF-16LE name starts at byte 28 and
 * must be null-terminated within 520 bytes. The companion constants name the drive kinds and
 * attribute bits that callers compare against the decoded fields.
 */
package com.zenrimex.utilitytools

import com.zenrimex.utilities.HelperClass
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class MFSPFile {
    internal var cFileName: String? = null
    internal var displayName: String? = null
    internal var isDrive: Boolean = false
    internal var iFileAttributes: Int = 0
    internal var creationTime: Long = 0
    internal var lastAccessTime: Long = 0
    internal var lastWriteTime: Long = 0
    internal var nFileSizeHigh: Long = 0
    internal var nFileSizeLow: Long = 0

    companion object {
        /**
         * These are byte offsets within one record. Every fixed field takes 4 bytes, and the name
         * follows at 28.
         */
        private const val OFFSET_BBRIVE = 0
        private const val OFFSET_FILEATTR = 4
        private const val OFFSET_CreationTime = 8
        private const val OFFSET_LastAccessTime = 12
        private const val OFFSET_LastWriteTime = 16
        private const val OFFSET_nFileSizeHigh = 20
        private const val OFFSET_nFileSizeLow = 24
        private const val OFFSET_cFileName = 28

        const val DRIVE_UNKNOWN: Int = 0
        const val DRIVE_NO_ROOT_DIR: Int = 1
        const val DRIVE_REMOVABLE: Int = 2
        const val DRIVE_FIXED: Int = 3
        const val DRIVE_REMOTE: Int = 4
        const val DRIVE_CDROM: Int = 5
        const val DRIVE_RAMDISK: Int = 6

        const val FILE_ATTRIBUTE_READONLY: Int = 0x00000001
        const val FILE_ATTRIBUTE_HIDDEN: Int = 0x00000002
        const val FILE_ATTRIBUTE_SYSTEM: Int = 0x00000004
        const val FILE_ATTRIBUTE_DIRECTORY: Int = 0x00000010
        const val FILE_ATTRIBUTE_ARCHIVE: Int = 0x00000020
        const val FILE_ATTRIBUTE_DEVICE: Int = 0x00000040
        const val FILE_ATTRIBUTE_NORMAL: Int = 0x00000080
        const val FILE_ATTRIBUTE_TEMPORARY: Int = 0x00000100
        const val FILE_ATTRIBUTE_SPARSE_FILE: Int = 0x00000200
        const val FILE_ATTRIBUTE_REPARSE_POINT: Int = 0x00000400
        const val FILE_ATTRIBUTE_COMPRESSED: Int = 0x00000800
        const val FILE_ATTRIBUTE_OFFLINE: Int = 0x00001000
        const val FILE_ATTRIBUTE_NOT_CONTENT_INDEXED: Int = 0x00002000
        const val FILE_ATTRIBUTE_ENCRYPTED: Int = 0x00004000
        const val FILE_ATTRIBUTE_INTEGRITY_STREAM: Int = 0x00008000
        const val FILE_ATTRIBUTE_VIRTUAL: Int = 0x00010000
        const val FILE_ATTRIBUTE_NO_SCRUB_DATA: Int = 0x00020000

        @Throws(UnsupportedEncodingException::class)
        internal fun fromStream(byMFSPFile: ByteArray): MFSPFile? {
            val file = MFSPFile()
            var indexNull = 0
            // Find the UTF-16LE null terminator of the file name
            while (indexNull < 520) {
                // The scan steps two bytes at a time, so only a zero pair aligned to a UTF-16 code
                // unit ends the name. For example, 41 00 00 00 stops at indexNull 2, which yields
                // a two-byte name. The array must reach the terminator, or indexing throws
                // ArrayIndexOutOfBoundsException.
                if ((byMFSPFile[indexNull + OFFSET_cFileName].toInt() == 0 && indexNull < 519 && byMFSPFile[indexNull + OFFSET_cFileName + 1].toInt() == 0)) break
                indexNull += 2
            }
            // If no terminator appears within 520 bytes, the record is rejected with null rather
            // than truncated.
            if (indexNull == 520) return null
            if (indexNull % 2 == 1) indexNull++

            val fileNameUTF8Bytes = ByteArray(indexNull)
            System.arraycopy(byMFSPFile, OFFSET_cFileName, fileNameUTF8Bytes, 0, indexNull)

            val c: Charset = Charset.forName("UTF-16LE")
            file.cFileName = String(fileNameUTF8Bytes, c)
            var i = 0
            while (i < 4) {
                // Bytes are signed, so only a first-four-byte value between 1 and 127 marks a
                // drive. For example, 03 00 00 00 sets isDrive, while all zeros leaves it false.
                if (byMFSPFile[i] > 0) {
                    file.isDrive = true
                    break
                }
                i++
            }
            file.iFileAttributes =
                HelperClass.byteArrayToInt(byMFSPFile, OFFSET_FILEATTR)
            // Multiplying by 1000L widens the result to Long before scaling seconds to
            // milliseconds, so 100 becomes 100000 with no Int overflow.
            file.creationTime =
                HelperClass.byteArrayToInt(byMFSPFile, OFFSET_CreationTime) * 1000L
            file.lastAccessTime =
                HelperClass.byteArrayToInt(byMFSPFile, OFFSET_LastAccessTime) * 1000L
            file.lastWriteTime =
                HelperClass.byteArrayToInt(byMFSPFile, OFFSET_LastWriteTime) * 1000L
            // Both size halves are read as 4-byte values into Long fields, so each holds its raw
            // 32-bit value.
            file.nFileSizeHigh =
                HelperClass.byteArrayToLong(byMFSPFile, OFFSET_nFileSizeHigh, 4)
            file.nFileSizeLow =
                HelperClass.byteArrayToLong(byMFSPFile, OFFSET_nFileSizeLow, 4)
            return file
        }
    }
}
