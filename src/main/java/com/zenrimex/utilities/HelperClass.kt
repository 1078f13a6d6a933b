package com.zenrimex.utilities

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Byte, unit and file helpers. Multi-byte values are big-endian, as in [ByteArrayEx].
 */
object HelperClass {
    /** 160 / densityDpi, set by MoApplication from the display: dp = px * PX2DP_ARG. */
    var PX2DP_ARG = 1.0

    fun px2dip(px: Float): Float = (px * PX2DP_ARG).toFloat()

    fun dip2px(dp: Float): Float = (dp / PX2DP_ARG).toFloat()

    fun intToByteArray(value: Int, byteArray: ByteArray, offset: Int) {
        for (i in 0..3) byteArray[offset + i] = (value ushr (8 * (3 - i))).toByte()
    }

    fun byteArrayToInt(byteArray: ByteArray, offset: Int): Int = byteArrayToLong(byteArray, offset, 4).toInt()

    /** Reads [length] bytes (at most 8) as an unsigned big-endian number. */
    fun byteArrayToLong(byteArray: ByteArray, offset: Int, length: Int): Long {
        var value = 0L
        for (i in 0 until length) value = (value shl 8) or (byteArray[offset + i].toLong() and 0xFF)
        return value
    }

    fun byte2float(byteArray: ByteArray, offset: Int): Float = Float.fromBits(byteArrayToInt(byteArray, offset))

    fun getUTF16LEBytes(str: String?): ByteArray = (str ?: "").toByteArray(Charsets.UTF_16LE)

    /** A byte count as its number and unit, e.g. 1536 -> ["1.5", "KB"], as the transfer notifications format it. */
    fun fileSize(size: Long): Array<String> {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) arrayOf("$size", "B") else arrayOf(String.format(Locale.US, "%.1f", value), units[unit])
    }

    /** Seconds as m:ss, or h:mm:ss from one hour on. */
    fun formatTimeSpan(seconds: Int): String {
        val s = seconds.coerceAtLeast(0)
        return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }

    /** Copies a raw resource to [targetPath], replacing what is there. */
    fun copyResourceFile(context: Context, resId: Int, targetPath: String) {
        val target = File(targetPath)
        target.parentFile?.mkdirs()
        context.resources.openRawResource(resId).use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
    }
}
