package com.zenrimex.utilities

import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets

class StringEx {
    companion object {
        val String.UTF16LEBytesWithNullTerminated: ByteArray
            @Throws(UnsupportedEncodingException::class)
            get() {
                // The UTF_16LE charset writes no BOM, and the callers (openOnPC and the file
                // requests) send the bare path followed by the terminator.
                val utf16Bytes = this.toByteArray(StandardCharsets.UTF_16LE)
                // finally, add two bytes at the end
                val templates = byteArrayOf(0x00, 0x00)
                // The two zero bytes form one UTF-16 NUL terminator. For example, "A" gives 41 00,
                // then 41 00 00 00.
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
