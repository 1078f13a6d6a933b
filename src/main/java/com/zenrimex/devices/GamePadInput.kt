/*
 * Models an input taken from a generic gamepad: a key type code (POV hat, button, axis, inverted
 * axis, slider or dial), a value, an action used for buttons, and a player ID. The constructors
 * fill the Input base with DEVICE_TYPE_GAMEPAD. serialize writes a gamePadInput XML element, and
 * toString builds a label from the key type, action and value. Input.toString also delegates here
 * for plain gamepad-type inputs, through the two-argument constructor.
 */
package com.zenrimex.devices

import org.xmlpull.v1.XmlSerializer

class GamePadInput : Input {
    companion object {
        const val KEY_TYPE_POV = 0
        const val KEY_TYPE_BUTTON = 1
        const val KEY_TYPE_Z = 2
        const val KEY_TYPE_RZ = 3
        const val KEY_TYPE_X = 4
        const val KEY_TYPE_Y = 5
        const val KEY_TYPE_RX = 6
        const val KEY_TYPE_RY = 7
        const val KEY_TYPE_IZ = 8
        const val KEY_TYPE_IRZ = 9
        const val KEY_TYPE_IX = 10
        const val KEY_TYPE_IY = 11
        const val KEY_TYPE_IRX = 12
        const val KEY_TYPE_IRY = 13
        const val KEY_TYPE_SLIDER = 14
        const val KEY_TYPE_DIAL = 15
        const val KEY_TYPE_ISLIDER = 16
        const val KEY_TYPE_IDIAL = 17
        const val KEY_TYPE_NONE = -1
    }

    /**
     * No constructor sets playerID, so it stays 0 until assigned; action defaults to 0, which
     * equals Input.ACTION_DOWN.
     */
    var playerID: Int = 0
    var action: Int = 0

    constructor(): super(Input.DEVICE_TYPE_GAMEPAD, 0) {
        deviceType = Input.DEVICE_TYPE_GAMEPAD
    }

    /**
     * Action and playerID must match here, and deviceType, keyType and value must match in
     * Input.equals; hashCode uses only the first two, so equal objects still hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is GamePadInput) (other.action == action && other.playerID == playerID && super.equals(other)) else false
    }

    constructor(keyType: Int, action: Int, value: Int) : super(Input.DEVICE_TYPE_GAMEPAD, keyType, 0) {
        this.action = action
        this.value = value
    }

    constructor(keyType: Int, value: Int) : super(Input.DEVICE_TYPE_GAMEPAD, keyType, 0) {
        this.value = value
    }

    @Throws(Exception::class)
    override fun serialize(xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "gamePadInput")

        xmlSerializer.startTag("", "playerID")
        xmlSerializer.text(playerID.toString())
        xmlSerializer.endTag("", "playerID")

        xmlSerializer.startTag("", "keyType")
        xmlSerializer.text(keyType.toString())
        xmlSerializer.endTag("", "keyType")


        // Only button inputs carry an action in the XML; for axes, sliders, dials and the POV hat
        // the action is left out.
        if (keyType == KEY_TYPE_BUTTON) {
            xmlSerializer.startTag("", "action")
            xmlSerializer.text(action.toString())
            xmlSerializer.endTag("", "action")
        }


        xmlSerializer.startTag("", "value")
        xmlSerializer.text(value.toString())
        xmlSerializer.endTag("", "value")


        xmlSerializer.endTag("", "gamePadInput")
    }

    override fun toString(): String {
        var actionString = ""
        var valueString = ""
        var keyTypeString = ""
        when (keyType) {
            KEY_TYPE_POV -> {
                keyTypeString = "POV"
                // Only these four POV values get a direction; any other value leaves valueString
                // empty, so the label ends in spaces with no number.
                when (value) {
                    1 -> valueString = "up"
                    65 -> valueString = "right"
                    129 -> valueString = "down"
                    193 -> valueString = "left"
                    else -> valueString = ""
                }
            }
            KEY_TYPE_BUTTON -> {
                keyTypeString = "BUTTON"
                // Any action other than ACTION_DOWN, including ACTION_PAUSE, is labelled "Up".
                actionString = if (action == Input.ACTION_DOWN) "Down" else "Up"
                valueString = "$value"
            }
            KEY_TYPE_Z -> {
                keyTypeString = "LEFT TRIGGER"
                valueString = "$value"
            }
            KEY_TYPE_RZ -> {
                keyTypeString = "RIGHT TRIGGER"
                valueString = "$value"
            }
            KEY_TYPE_X -> {
                keyTypeString = "LEFT JOYSTICK_X"
                valueString = "$value"
            }
            KEY_TYPE_Y -> {
                keyTypeString = "LEFT JOYSTICK_Y"
                valueString = "$value"
            }
            KEY_TYPE_RX -> {
                keyTypeString = "RIGHT JOYSTICK_X"
                valueString = "$value"
            }
            KEY_TYPE_RY -> {
                keyTypeString = "RIGHT JOYSTICK_Y"
                valueString = "$value"
            }
            KEY_TYPE_IZ -> {
                keyTypeString = "INVERTED LEFT TRIGGER"
                valueString = "$value"
            }
            KEY_TYPE_IRZ -> {
                keyTypeString = "INVERTED RIGHT TRIGGER"
                valueString = "$value"
            }
            KEY_TYPE_IX -> {
                keyTypeString = "INVERTED LEFT JOYSTICK_X"
                valueString = "$value"
            }
            KEY_TYPE_IY -> {
                keyTypeString = "INVERTED LEFT JOYSTICK_Y"
                valueString = "$value"
            }
            KEY_TYPE_IRX -> {
                keyTypeString = "INVERTED RIGHT JOYSTICK_X"
                valueString = "$value"
            }
            KEY_TYPE_IRY -> {
                keyTypeString = "INVERTED RIGHT JOYSTICK_Y"
                valueString = "$value"
            }
            KEY_TYPE_SLIDER -> {
                keyTypeString = "SLIDER"
                valueString = "$value"
            }
            KEY_TYPE_DIAL -> {
                keyTypeString = "DIAL"
                valueString = "$value"
            }
            KEY_TYPE_ISLIDER -> {
                keyTypeString = "INVERTED SLIDER"
                valueString = "$value"
            }
            KEY_TYPE_IDIAL -> {
                keyTypeString = "INVERTED DIAL"
                valueString = "$value"
            }
        }

        // A zero reading is dropped from non-button labels, so keyType X with value 0 gives
        // "GamePad LEFT JOYSTICK_X ", while a button keeps it, as in "GamePad BUTTON Down 0"; an
        // unknown key type leaves every part empty.
        return if (valueString == "0" && keyType != KEY_TYPE_BUTTON) {
            """GamePad $keyTypeString $actionString"""
        } else {
            """GamePad $keyTypeString $actionString $valueString"""
        }
    }

    override fun hashCode(): Int {
        var result = action
        result = 31 * result + playerID
        return result
    }
}
