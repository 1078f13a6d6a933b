/*
 * Loads image files as bitmaps that fit a requested size, and writes bitmaps out as PNG files.
 * decodeSampledBitmapFromFd first reads only the image bounds. It then picks a power-of-two sample
 * factor with calculateInSampleSize and decodes at that reduced size. Finally it shrinks the
 * result to fit inside the requested box, keeping its aspect ratio, through
 * calculateScaledDimensions and createScaleBitmap. The object holds no state, and when scaling
 * happens the intermediate bitmap is recycled, so callers own only the returned one.
 */
package com.zenrimex.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min

object MBitmapUtils {
    /**
     * Doubles the factor while both halved dimensions, divided by it, still exceed the request, so
     * the decoded image stays at least as large as requested on each side. For example, a
     * 3000x4000 image asked for 500x500 has halves 1500x2000. Factor 2 passes with 750x1000, and
     * factor 4 stops because 500 is not above 500, so 4 is returned. The result is 1 when either
     * dimension already fits.
     */
    fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int,
    ): Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            while (halfHeight / inSampleSize > reqHeight &&
                halfWidth / inSampleSize > reqWidth
            ) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    fun createScaleBitmap(
        src: Bitmap,
        dstWidth: Int,
        dstHeight: Int,
    ): Bitmap {
        val scaleBitmap = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, false)
        // createScaledBitmap can hand back src itself when no resize is needed, and recycling it
        // then would invalidate the result. Otherwise src is recycled, so callers must not touch
        // it after this call.
        if (src != scaleBitmap) {
            src.recycle()
        }
        return scaleBitmap
    }

    /**
     * Prevent image stretched. Return scaled width, height depend on a size range without stretch. Ex: you have an image with width: 414px, height: 123px. You want to put that image to WxH => 80:100
     * Return width: 80px and height: 23px without stretch
     */
    private fun calculateScaledDimensions(
        srcWidth: Int,
        srcHeight: Int,
        reqWidth: Int,
        reqHeight: Int,
    ): Pair<Int, Int> {
        // If no request dimensions provided or invalid, keep src dimensions
        if (reqWidth <= 0 || reqHeight <= 0 || srcWidth <= 0 || srcHeight <= 0) {
            return Pair(srcWidth, srcHeight)
        }

        // Compute scale that fits the image inside the requested box (preserves aspect ratio)
        val widthScale = reqWidth.toFloat() / srcWidth.toFloat()
        val heightScale = reqHeight.toFloat() / srcHeight.toFloat()
        val scale = min(widthScale, heightScale)

        // coerceAtLeast(1) stops a very thin image from truncating to a zero side, which
        // createScaledBitmap rejects.
        val scaledWidth = (srcWidth * scale).toInt().coerceAtLeast(1)
        val scaledHeight = (srcHeight * scale).toInt().coerceAtLeast(1)

        return Pair(scaledWidth, scaledHeight)
    }

    fun decodeSampledBitmapFromFd(
        pathName: String,
        reqWidth: Int,
        reqHeight: Int,
    ): Bitmap? {
        // A missing file yields null before any decoding.
        if (!File(pathName).exists()) return null

        val options: BitmapFactory.Options =
            BitmapFactory.Options().apply {
                // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight
                // without allocating pixels, and calculateInSampleSize reads those next.
                inJustDecodeBounds = true
            }
        BitmapFactory.decodeFile(pathName, options)

        options.inSampleSize =
            calculateInSampleSize(
                options,
                reqWidth,
                reqHeight,
            )
        // This must be cleared, or the second decode would again return no pixels.
        options.inJustDecodeBounds = false
        try {
            val decodeBitmap = BitmapFactory.decodeFile(pathName, options) ?: return null

            val (targetWidth, targetHeight) =
                calculateScaledDimensions(
                    decodeBitmap.width,
                    decodeBitmap.height,
                    reqWidth,
                    reqHeight,
                )

            // For example, a 750x1000 decode for a 500x500 box scales by 0.5 to 375x500.
            val resultBitmap =
                if (targetWidth == decodeBitmap.width && targetHeight == decodeBitmap.height) {
                    // No scaling required
                    decodeBitmap
                } else {
                    createScaleBitmap(
                        decodeBitmap,
                        targetWidth,
                        targetHeight,
                    )
                }

            return resultBitmap
        } catch (e: NullPointerException) {
            return null
        }
    }

    fun saveBitmap(
        bitmap: Bitmap,
        destFile: File,
    ) {
        // Any existing file is removed first. Write failures are printed and not rethrown.
        if (destFile.exists()) {
            destFile.delete()
        }

        try {
            FileOutputStream(destFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
                out.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
