/*
 * A helper-device input whose value alone selects one of the commands labelled in toString, with
 * keyType always 0. toString maps values 1 to 13 to labels and anything else to "unknown", and
 * serialize writes only the value. All instances share one hash code, which matches an equality
 * that depends on the base fields only.
 */
package com.zenrimex.devices

import org.xmlpull.v1.XmlSerializer

class HelperDeviceInput : Input {

    /**
     * Value 0 has no label, so an instance made here reports "unknown" until value is set.
     */
    constructor() : super(Input.DEVICE_TYPE_HELPERDEVICE, 0, 0) {}

    override fun equals(other: Any?): Boolean {
        if (other is HelperDeviceInput) {
            return super.equals(other)
        }
        return false
    }

    constructor(value: Int) : super(Input.DEVICE_TYPE_HELPERDEVICE, 0, 0) {
        this.value = value
    }

    override fun toString(): String {
        return when (value) {
            1 -> "Launch This PC"
            2 -> "Launch Media Player"
            3 -> "Launch Excel"
            4 -> "Reboot"
            5 -> "Power Off"
            6 -> "System Sleep"
            7 -> "Launch Calculator"
            8 -> "Mic mute"
            9 -> "Shut down display"
            10 -> "Lock PC"
            11 -> "Hibernate"
            12 -> "Shut down PC"
            13 -> "Log off"
            else -> return "unknown"
        }
    }

    @Throws(Exception::class)
    override fun serialize(xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "helperDeviceInput")
        xmlSerializer.startTag("", "value")
        xmlSerializer.text(value.toString())
        xmlSerializer.endTag("", "value")
        xmlSerializer.endTag("", "helperDeviceInput")
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
