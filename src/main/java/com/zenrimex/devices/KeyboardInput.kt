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
}
