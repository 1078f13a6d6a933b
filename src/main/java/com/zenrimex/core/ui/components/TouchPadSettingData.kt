package com.zenrimex.core.ui.components

/**
 * Button settings of a touch pad: the mouse buttons it offers (by KeyboardButtonID value) and
 * whether it shows a scroll bar. The touch pad settings view seeds its button switches from them.
 */
class TouchPadSettingData {
    val commandID = mutableListOf<UInt>()
    var showScrollBar = false
}

/**
 * Mouse buttons by their number in TrackPadInput (0 left, 1 middle, 2 right).
 */
enum class KeyboardButtonID(private val id: Int) {
    BTN_LEFT(0),
    BTN_MIDDLE(1),
    BTN_RIGHT(2);

    fun value(): Int = id
}
