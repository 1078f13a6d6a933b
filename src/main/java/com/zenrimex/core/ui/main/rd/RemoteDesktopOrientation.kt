/*
 * Three orientation modes keyed by an integer value, with lookup from an integer and cycling to
 * the next mode.
 */
package com.zenrimex.core.ui.main.rd

enum class RemoteDesktopOrientation(val value: Int) {
    Auto(0), Landscape(1), Portrait(2);

    companion object {
        fun fromInt(v : Int) : RemoteDesktopOrientation {
            // Throws NoSuchElementException for any value outside 0..2.
            return entries.first { it.value == v }
        }

        fun getNext(orientation: RemoteDesktopOrientation): RemoteDesktopOrientation {
            // Wraps after Portrait: 2 + 1 = 3 becomes 0, giving Auto.
            return fromInt((orientation.value + 1).let { if (it > 2) 0 else it })
        }
    }
}
