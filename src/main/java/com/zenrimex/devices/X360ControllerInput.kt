/*
 * Describes one Xbox 360 controller binding as a key type plus a button index or axis value, an
 * action and a player number, on top of an Input built with device type 9. keyType selects a
 * button or a plain or inverted trigger or joystick axis. serialize writes the binding as XML and
 * toString builds a readable label, and both branch on whether keyType is KEY_TYPE_BUTTON.
 */
package com.zenrimex.devices

import android.util.Log
import org.xmlpull.v1.XmlSerializer

class X360ControllerInput : Input {

    companion object {

        /**
         * Falls to the else branch in toString, which gives an empty type name.
         */
        const val KEY_TYPE_NONE = -1

        const val KEY_TYPE_BUTTON = 0

        /*
    0-3 dpad top bottom left right
    4 start
    5 back
    6 left thumb
    7 right thumb
    8 left shoulder
    9 right shoulder
    10 home
    11 guid
    12 A
    13 B
    14 X
    15 Y
     */
        const val KEY_TYPE_TRIGGER_LEFT = 1
        const val KEY_TYPE_TRIGGER_RIGHT = 2
        const val KEY_TYPE_TRIGGER_LEFT_INVERT = 7
        const val KEY_TYPE_TRIGGER_RIGHT_INVERT = 8

        const val KEY_TYPE_JOYSTICK_LEFT_X = 3
        const val KEY_TYPE_JOYSTICK_LEFT_Y = 4
        const val KEY_TYPE_JOYSTICK_RIGHT_X = 5
        const val KEY_TYPE_JOYSTICK_RIGHT_Y = 6
        const val KEY_TYPE_JOYSTICK_LEFT_X_INVERT = 9
        const val KEY_TYPE_JOYSTICK_LEFT_Y_INVERT = 10
        const val KEY_TYPE_JOYSTICK_RIGHT_X_INVERT = 11
        const val KEY_TYPE_JOYSTICK_RIGHT_Y_INVERT = 12
    }


    /**
     * No constructor sets this, so it stays 0 unless it is assigned afterwards.
     */
    var playerID = 0
    /**
     * Used only for buttons: toString shows 0 as Down and any other value as Up, and serialize
     * writes it only when keyType is KEY_TYPE_BUTTON.
     */
    var action = 0

    override fun equals(other: Any?): Boolean {
        // Also calls Input.equals, so two bindings match only if the base fields agree too;
        // hashCode mixes the same two fields into super.hashCode to stay consistent with this.
        return (other is X360ControllerInput) && other.action == action && other.playerID == playerID && super.equals(
            other
        )
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + action
        result = 31 * result + playerID
        return result
    }

    // 9 is the Xbox 360 controller device type
    constructor() : super(9, KEY_TYPE_BUTTON) {
        deviceType = 9
    }

    /**
     * For buttons, value is the 0 to 15 index listed above; playerID stays 0.
     */
    constructor(keyType: Int, action: Int, value: Int) : super(
        9, keyType
    ) {
        this.action = action
        this.value = value
    }

    /**
     * Leaves action at 0, which toString reads as Down for a button.
     */
    constructor(keyType: Int, value: Int) : super(
        9, keyType
    ) {
        this.value = value
    }

    override fun serialize(xmlSerializer: XmlSerializer) {
        val ns = ""
        xmlSerializer.startTag(ns, "x360ControllerInput")
        run {
            xmlSerializer.startTag(ns, "playerID")
            xmlSerializer.text(playerID.toString())
            xmlSerializer.endTag(ns, "playerID")
        }
        run {
            xmlSerializer.startTag(ns, "keyType")
            xmlSerializer.text(keyType.toString())
            xmlSerializer.endTag(ns, "keyType")

            // Axis types get no action element, so the XML for a trigger or joystick holds only
            // playerID, keyType and value.
            if (keyType == KEY_TYPE_BUTTON) {
                xmlSerializer.startTag(ns, "action")
                xmlSerializer.text(action.toString())
                xmlSerializer.endTag(ns, "action")
            }
        }

        xmlSerializer.startTag(ns, "value")
        xmlSerializer.text(value.toString())
        xmlSerializer.endTag(ns, "value")
        xmlSerializer.endTag(ns, "x360ControllerInput")
    }

    private fun keyValueToString(value: Int): String {
        Log.e("ds", "keyValueToString $value")
        // Unknown indexes fall back to the number itself, e.g. 16 gives "16".
        return when (value) {
            0 -> "DPAD UP"
            1 -> "DPAD DOWN"
            2 -> "DPAD LEFT"
            3 -> "DPAD RIGHT"
            4 -> "START"
            5 -> "BACK"
            6 -> "LEFT THUMB"
            7 -> "RIGHT THUMB"
            8 -> "LEFT SHOULDER"
            9 -> "RIGHT SHOULDER"
            10 -> "HOME"
            11 -> "GUID"
            12 -> "A"
            13 -> "B"
            14 -> "X"
            15 -> "Y"
            else -> value.toString()
        }
    }

    override fun toString(): String {
        var valueStr = value.toString()
        // actionName stays empty for every non-button type, so only buttons get a Down or Up
        // suffix.
        var actionName: String? = ""
        var typeName: String
        when (keyType) {
            KEY_TYPE_BUTTON -> {
                actionName = if (action == 0) "Down" else "Up"
                typeName = "BUTTON"
                valueStr = keyValueToString(value)
            }
            KEY_TYPE_TRIGGER_LEFT -> typeName = "LEFT TRIGGER"
            KEY_TYPE_TRIGGER_RIGHT -> typeName = "RIGHT TRIGGER"
            KEY_TYPE_TRIGGER_LEFT_INVERT -> typeName = "INVERTED LEFT TRIGGER"
            KEY_TYPE_TRIGGER_RIGHT_INVERT -> typeName = "INVERTED RIGHT TRIGGER"
            KEY_TYPE_JOYSTICK_LEFT_X -> typeName = "LEFT JOYSTICK_X"
            KEY_TYPE_JOYSTICK_LEFT_Y -> typeName = "LEFT JOYSTICK_Y"
            KEY_TYPE_JOYSTICK_RIGHT_X -> typeName = "RIGHT JOYSTICK_X"
            KEY_TYPE_JOYSTICK_RIGHT_Y -> typeName = "RIGHT JOYSTICK_Y"
            KEY_TYPE_JOYSTICK_LEFT_X_INVERT -> typeName = "INVERTED LEFT JOYSTICK_X"
            KEY_TYPE_JOYSTICK_LEFT_Y_INVERT -> typeName = "INVERTED LEFT JOYSTICK_Y"
            KEY_TYPE_JOYSTICK_RIGHT_X_INVERT -> typeName = "INVERTED RIGHT JOYSTICK_X"
            KEY_TYPE_JOYSTICK_RIGHT_Y_INVERT -> typeName = "INVERTED RIGHT JOYSTICK_Y"
            else -> typeName = ""
        }
        // A non-button with value 0 drops the value, e.g. a left trigger with value 0 gives "Xbox
        // 360 LEFT TRIGGER " with a trailing space.
        if (value == 0 && keyType != KEY_TYPE_BUTTON) {
            return "Xbox 360 $typeName $actionName"
        } else {
            // E.g. button 12 with action 0 gives "Xbox 360 BUTTON A Down", and a right trigger
            // with value 5 gives "Xbox 360 RIGHT TRIGGER 5 ".
            var s = "Xbox 360 $typeName "
            s += valueStr
            s += " "
            s += actionName
            return s
        }
    }
}
