/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns the 32-byte digest, or null when one of
 * the caught exceptions occurs, after printing its stack trace.
 */
package com.zenrimex.utilities

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class Sha256 {
    companion object {
        /**
         * 获取SHA256值
         */
        fun getSHA256(str: String): ByteArray? {
            val messageDigest: MessageDigest
            // Stays null unless digest() completes, so callers must handle a null result.
            var encodeStr: ByteArray? = null
            try {
                messageDigest = MessageDigest.getInstance("SHA-256")
                val charset = Charset.forName("UTF-8")
                // An empty string still hashes, giving the digest of zero bytes.
                val bytes = str.toByteArray(charset)
                messageDigest.update(bytes)
                encodeStr = messageDigest.digest()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            return encodeStr
        }
    }
}
