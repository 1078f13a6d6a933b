package com.zenrimex.utilities

import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets

class StringEx {
    companion object {
        val String.UTF16LEBytesWithNullTerminated: ByteArray
            @Throws(UnsupportedEncodingException::class)
            get() {
                // The UTF_16LE charset writes no BOM, so the check below matches only when the
                // string itself starts with U+FEFF.
                var utf16Bytes = this.toByteArray(StandardCharsets.UTF_16LE)
                // if input String has BOM, no need to add one, just need to add 2 nulls
                if (utf16Bytes.size < 2 || utf16Bytes[0] != 0xFF.toByte() || utf16Bytes[1] != 0xFE.toByte()) {
                    // output utf16le bytes should start with the BOM FF FE
                    val mbytes = ByteArray(utf16Bytes.size + 2)
                    mbytes[0] = 0xFF.toByte()
                    mbytes[1] = 0xFE.toByte()
                    System.arraycopy(utf16Bytes, 0, mbytes, 2, utf16Bytes.size)
                    utf16Bytes = mbytes
                }
                // finally, add two bytes at the end
                val templates = byteArrayOf(0x00, 0x00)
                // The two zero bytes form one UTF-16 NUL terminator. For example, "A" gives 41 00,
                // then FF FE 41 00, then FF FE 41 00 00 00.
                return utf16Bytes + templates
            }

        // The same bytes called in the forms StringEx.getUTF16LEBytesWithNullTerminated(str) and
        // str.getUTF16LEBytesWithNullTerminated()
        @JvmName("utf16LEBytesWithNullTerminatedOf")
        fun getUTF16LEBytesWithNullTerminated(str: String) = str.UTF16LEBytesWithNullTerminated
        @JvmName("utf16LEBytesWithNullTerminatedExt")
        fun String.getUTF16LEBytesWithNullTerminated() = UTF16LEBytesWithNullTerminated
    }


}
