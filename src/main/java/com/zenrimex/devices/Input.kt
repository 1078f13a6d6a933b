/*
 * Base for every mapped input: a device type from the DEVICE_TYPE constants, a key type and a
 * value, all mutable, compared field by field and hashed from the same three. Subclasses add their
 * own fields and XML output, while the base serialize writes nothing. For a plain Input, toString
 * builds the matching device subclass from keyType and value and uses that object's text, or
 * returns a fixed string for the other device types.
 */
package com.zenrimex.devices

import java.io.Serializable
import org.xmlpull.v1.XmlSerializer

open class Input : Serializable {
    var deviceType: Int
    var value: Int
    var keyType: Int

    override fun equals(other: Any?): Boolean {
        return if (other is Input) {
            other.deviceType == deviceType && other.keyType == keyType && other.value == value
        } else false
    }

    /**
     * value defaults to 0, which the two-argument super calls in the subclasses rely on.
     */
    constructor(deviceType: Int, keyType: Int, value: Int = 0) {
        this.deviceType = deviceType
        this.value = value
        this.keyType = keyType
    }

    override fun toString(): String {
        return when (deviceType) {
            DEVICE_TYPE_CAMERA,
            DEVICE_TYPE_TRACKPAD,
            DEVICE_TYPE_KEYBOARD,
            DEVICE_TYPE_CONSUMERDEVICE,
            DEVICE_TYPE_HELPERDEVICE,
            DEVICE_TYPE_DELAY -> {
                "unknown"
            }
            DEVICE_TYPE_EMPTY -> {
                "OFF"
            }
            DEVICE_TYPE_X360 -> {
                X360ControllerInput(keyType, value).toString()
            }
            DEVICE_TYPE_DSU -> {
                DSUControllerInput(keyType, value).toString()
            }
            // Mouse inputs have no subclass in this package, and only key types 1 and 2 get a
            // name.
            DEVICE_TYPE_MOUSE -> {
                when (keyType) {
                    1 -> "Mouse relative X"
                    2 -> "Mouse relative Y"
                    else -> {
                        "unknown"
                    }
                }
            }
            DEVICE_TYPE_GAMEPAD -> {
                GamePadInput(keyType, value).toString()
            }
            else -> "unknown"
        }
    }

    override fun hashCode(): Int {
        var result = deviceType
        result = 31 * result + keyType
        result = 31 * result + value
        return result
    }

    @Throws(Exception::class)
    open fun serialize(xmlSerializer: XmlSerializer) {

    }

    companion object {
        const val DEVICE_TYPE_TRACKPAD = 0

        const val DEVICE_TYPE_KEYBOARD = 1

        const val DEVICE_TYPE_GAMEPAD = 2

        const val DEVICE_TYPE_HELPERDEVICE = 3

        const val DEVICE_TYPE_CONSUMERDEVICE = 4

        const val DEVICE_TYPE_CAMERA = 5

        const val DEVICE_TYPE_EMPTY = 6

        const val DEVICE_TYPE_DELAY = 7

        const val DEVICE_TYPE_MOUSE = 8

        const val DEVICE_TYPE_X360 = 9

        const val DEVICE_TYPE_DSU = 10

        const val ACTION_DOWN = 0

        const val ACTION_UP = 1

        const val ACTION_PAUSE = 2
    }
}
