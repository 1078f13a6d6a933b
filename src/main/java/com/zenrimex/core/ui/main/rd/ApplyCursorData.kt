package com.zenrimex.core.ui.main.rd

import android.graphics.BitmapFactory
import com.zenrimex.core.ui.main.DesktopViewModel
import com.zenrimex.utilities.HelperClass
import java.io.ByteArrayInputStream

// The cursor packet has a 20-byte header (hotspot x at offset 12, y at 16) followed by the image data.
internal fun DesktopViewModel.applyCursorData(
    rawData: ByteArray,
    length: Int
) {
    // A 1044-byte packet leaves 1024 bytes of image.
    val imageDataLength = length - 20

    val bmIn = ByteArrayInputStream(rawData, 20, imageDataLength)
    val bitmap = BitmapFactory.decodeStream(bmIn)
    // Undecodable data leaves the previous cursor and hotspot as they were.
    if (bitmap != null) {
        // Stored as a fraction of the width: hotspot 16 on a 32 px bitmap gives 0.5.
        cursorHotspotX =
            HelperClass.byteArrayToInt(rawData, 12) / bitmap.width.toFloat()
        cursorHotspotY =
            HelperClass.byteArrayToInt(rawData, 16) / bitmap.height.toFloat()
        cursorImage = bitmap
    }
}
