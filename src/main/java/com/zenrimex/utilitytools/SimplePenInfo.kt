package com.zenrimex.utilitytools

import com.zenrimex.utilities.ByteArrayEx

class SimplePenInfo(
    var pointerFlags: UInt,
    var fx: Float,
    var fy: Float,
    var penFlags: UInt,
    var penMask: UInt,
    var pressure: Float,
    var orientation: Float,
    var tilt: Float,
    var distance: Float
) {
    /**
     * Writes the fields in constructor order, 4 bytes each: pointerFlags at +0, fx +4, fy +8,
     * penFlags +12, penMask +16, pressure +20, orientation +24, tilt +28, distance +32. The array
     * needs offset + 36 bytes. Reordering these lines changes the layout.
     */
    internal fun fillByteStream(byStream: ByteArray, offset: Int) {
        var offset = offset
        ByteArrayEx.toByteArray(pointerFlags, byStream, offset)
        offset += 4
        // Floats are written as their raw IEEE 754 bits, not rounded to integers.
        ByteArrayEx.toByteArray(fx.toRawBits(), byStream, offset)
        offset += 4
        ByteArrayEx.toByteArray(fy.toRawBits(), byStream, offset)
        offset += 4
        ByteArrayEx.toByteArray(penFlags, byStream, offset)
        offset += 4
        ByteArrayEx.toByteArray(penMask, byStream, offset)
        offset += 4
        ByteArrayEx.toByteArray(pressure.toRawBits(), byStream, offset)
        offset += 4
        ByteArrayEx.toByteArray(orientation.toRawBits(), byStream, offset)
        offset += 4
        ByteArrayEx.toByteArray(tilt.toRawBits(), byStream, offset)
        offset += 4
        ByteArrayEx.toByteArray(distance.toRawBits(), byStream, offset)
    }

    companion object {
        internal val PEN_FLAG_NONE: UInt = 0x00000000u // Default

        /**
         * Bit flags are combined with or. DOWN, UPDATE and UP mark the kind of event.
         */
        internal val POINTER_FLAG_NEW: UInt = (0x00000001u) // New pointer
        internal val POINTER_FLAG_INRANGE: UInt = (0x00000002u)  // Pointer has not departed
        internal val POINTER_FLAG_INCONTACT: UInt = (0x00000004u) // Pointer is in contact
        internal val POINTER_FLAG_DOWN: UInt = (0x00010000u) // Pointer went down
        internal val POINTER_FLAG_UPDATE: UInt = (0x00020000u) // Pointer was updated
        internal val POINTER_FLAG_UP: UInt = (0x00040000u) // Pointer went up
        internal val POINTER_FLAG_FIRSTBUTTON: UInt = (0x00000010u) // Primary action
        internal val POINTER_FLAG_SECONDBUTTON: UInt = (0x00000020u) // Secondary action
        internal val POINTER_FLAG_PRIMARY: UInt = (0x00002000u) // Pointer is primary
        internal val POINTER_FLAG_CONFIDENCE: UInt = (0x00004000u) // Pointer is considered unlikely to be accidental
        internal val POINTER_FLAG_CANCELED: UInt = (0x00008000u) // Pointer is departing in an abnormal manner

        internal val PEN_FLAG_BARREL: UInt = 0x00000001u // Barrel button is pressed
        internal val PEN_FLAG_ERASER: UInt = 0x00000004u // Eraser button is pressed

        /**
         * Combine mask bits to mark which optional values are valid.
         */
        internal val PEN_MASK_NONE: UInt = 0x00000000u // Default - none of the optional fields are valid
        internal val PEN_MASK_PRESSURE: UInt = 0x00000001u // Pressure parameter is present
        internal val PEN_MASK_ROTATION: UInt = 0x00000002u // Rotation parameter is present
        internal val PEN_MASK_TILT_X: UInt = 0x00000004u // Tilt parameter is present
        internal val PEN_MASK_TILT_Y: UInt = 0x00000008u // Tilt parameter is present
    }
}
