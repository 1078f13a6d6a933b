package com.zenrimex.devices

import org.xmlpull.v1.XmlSerializer

/**
 * A key of the HID keyboard: action 0 down, 1 up, 2 pause for value milliseconds; value is the HID
 * usage code.
 */
class KeyboardInput : Input {
    var action: Int = 0

    constructor() : super(DEVICE_TYPE_KEYBOARD, 0)

    constructor(action: Int, value: Int) : super(DEVICE_TYPE_KEYBOARD, 0, value) {
        this.action = action
    }

    override fun equals(other: Any?): Boolean {
        return other is KeyboardInput && other.action == action && super.equals(other)
    }

    override fun hashCode(): Int = 31 * super.hashCode() + action

    /** The key by name, e.g. "Keyboard Left Ctrl Down"; a key the keyboards don't offer by its usage code. */
    override fun toString(): String {
        if (action == 2) return "Keyboard Pause $value ms"
        val name = when (value) {
            in 4..29 -> ('A' + (value - 4)).toString()
            in 30..38 -> (value - 29).toString()
            in 58..69 -> "F${value - 57}"
            in 89..97 -> "Num ${value - 88}"
            else -> KEY_NAMES[value] ?: value.toString()
        }
        return "Keyboard $name " + if (action == Input.ACTION_DOWN) "Down" else "Up"
    }

    @Throws(Exception::class)
    override fun serialize(xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "keyboardInput")

        xmlSerializer.startTag("", "action")
        xmlSerializer.text(action.toString())
        xmlSerializer.endTag("", "action")

        xmlSerializer.startTag("", "value")
        xmlSerializer.text(value.toString())
        xmlSerializer.endTag("", "value")

        xmlSerializer.endTag("", "keyboardInput")
    }

    companion object {
        private val KEY_NAMES = mapOf(
            39 to "0", 40 to "Enter", 41 to "Esc", 42 to "Backspace", 43 to "Tab", 44 to "Space", 45 to "-",
            46 to "=", 47 to "[", 48 to "]", 49 to "\\", 51 to ";", 52 to "'", 53 to "`", 54 to ",", 55 to ".",
            56 to "/", 57 to "Caps Lock", 70 to "Print Screen", 71 to "Scroll Lock", 72 to "Pause Break",
            73 to "Insert", 74 to "Home", 75 to "Page Up", 76 to "Delete", 77 to "End", 78 to "Page Down",
            79 to "Right Arrow", 80 to "Left Arrow", 81 to "Down Arrow", 82 to "Up Arrow", 83 to "Num Lock",
            84 to "Num /", 85 to "Num *", 86 to "Num -", 87 to "Num +", 88 to "Num Enter", 98 to "Num 0",
            99 to "Num .", 224 to "Left Ctrl", 225 to "Left Shift", 226 to "Left Alt", 227 to "Left Win",
            228 to "Right Ctrl", 229 to "Right Shift", 230 to "Right Alt", 231 to "Right Win",
        )
    }
}
