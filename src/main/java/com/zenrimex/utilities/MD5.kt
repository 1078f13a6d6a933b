/*
 * Computes MD5 digests of a file or a content URI and compares a file's digest with an expected
 * one. checkMD5 calls calculateMD5 with only the file set. calculateMD5 prefers the file when one
 * is given and otherwise reads the URI through the context's ContentResolver.
 */
package com.zenrimex.utilities

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays

class MD5 {
    companion object{
        private const val TAG = "MD5"

        /**
         * Returns false when no digest can be computed, otherwise true only on a byte-for-byte
         * match with md5.
         */
        fun checkMD5(md5: ByteArray, file: File): Boolean {
            val calculatedDigest = calculateMD5(null, null, file)
            if (calculatedDigest == null) {
                Log.e(TAG, "calculatedDigest null")
                return false
            }
            Log.v(TAG, "Calculated digest: $calculatedDigest")
            Log.v(TAG, "Provided digest: $md5")
            return Arrays.equals(calculatedDigest, md5)
        }

        /**
         * Returns null if MD5 is unavailable, the source cannot be opened, or there is no file and
         * not both context and uri. A read error is rethrown as RuntimeException.
         */
        fun calculateMD5(context: Context?, uri : Uri?, file: File?): ByteArray? {
            val digest: MessageDigest
            digest = try {
                MessageDigest.getInstance("MD5")
            } catch (e: NoSuchAlgorithmException) {
                Log.e(TAG, "Exception while getting digest", e)
                return null
            }
            val `is`: InputStream
            `is` = try {
                if (file != null) {
                    FileInputStream(file)
                } else {
                    val contentResolver = if (uri == null || context == null) null else context.contentResolver
                    contentResolver?.openInputStream(uri!!) ?: return null
                }
            } catch (e: FileNotFoundException) {
                Log.e(TAG, "Exception while getting FileInputStream", e)
                return null
            }
            val buffer = ByteArray(8192)
            var read: Int
            try {
                // The loop stops at the first read returning 0 or -1. The finally block closes the
                // stream on every path once it is open.
                while (`is`.read(buffer).also { read = it } > 0) {
                    digest.update(buffer, 0, read)
                }
                return digest.digest()
            } catch (e: IOException) {
                throw RuntimeException("Unable to process file for MD5", e)
            } finally {
                try {
                    `is`.close()
                } catch (e: IOException) {
                    Log.e(TAG, "Exception on closing MD5 input stream", e)
                }
            }
        }
    }
}
