/*
 * Represents one trackpad or mouse input as an Input carrying a key type from the companion codes,
 * an action and a value; for buttons, action 0 means down and any other action means up. equals
 * accepts only another TrackPadInput with the same action and then defers to Input's own equals.
 * serialize writes the three numbers to XML, and toString builds a readable label from them.
 */
package com.zenrimex.devices

import org.xmlpull.v1.XmlSerializer

class TrackPadInput : Input {
    var action: Int = 0

    /**
     * Passes 0 for both super arguments and sets deviceType to 0, and action stays 0.
     */
    constructor() : super(0, 0) {
        deviceType = 0
    }

    constructor(keyType: Int, action: Int, value: Int) : super(0, keyType) {
        this.action = action
        this.value = value
    }

    override fun equals(other: Any?): Boolean {
        if (other is TrackPadInput) {
            return other.action == action && super.equals(other)
        } else {
            return false
        }
    }

    @Throws(Exception::class)
    override fun serialize(xmlSerializer: XmlSerializer) {
        // Writes keyType, action and value as decimal text in child elements, in that order and
        // with an empty namespace; deviceType is not written.
        xmlSerializer.startTag("", "trackPadInput")
        xmlSerializer.startTag("", "keyType")
        xmlSerializer.text(keyType.toString())
        xmlSerializer.endTag("", "keyType")
        xmlSerializer.startTag("", "action")
        xmlSerializer.text(action.toString())
        xmlSerializer.endTag("", "action")
        xmlSerializer.startTag("", "value")
        xmlSerializer.text(value.toString())
        xmlSerializer.endTag("", "value")
        xmlSerializer.endTag("", "trackPadInput")
    }

    override fun toString(): String {
        val typeDescription = arrayOf("", "")

        // Only button and absolute-axis types get a label. Relative, wheel and unknown types leave
        // both parts empty and give "Mouse  ". Example: keyType 0, action 0, value 2 gives "Mouse
        // Down right".
        when (keyType) {
            TrackPadInput.KEY_TYPE_BUTTON -> {
                if (action == 0) {
                    typeDescription[0] = "Down"
                } else {
                    typeDescription[0] = "Up"
                }

                when (value) {
                    KEY_VALUE_LEFT -> typeDescription[1] = "left"
                    KEY_VALUE_MID -> typeDescription[1] = "middle"
                    KEY_VALUE_RIGHT -> typeDescription[1] = "right"
                }
            }
            KEY_TYPE_ABS_IX -> {
                typeDescription[0] = "Mouse abs inverted X"
            }
            KEY_TYPE_ABS_IY -> {
                typeDescription[0] = "Mouse abs inverted Y"
            }
            KEY_TYPE_ABS_X -> {
                typeDescription[0] = "Mouse abs X"
            }
            KEY_TYPE_ABS_Y -> {
                typeDescription[0] = "Mouse abs Y"
            }
        }
        return "Mouse " + typeDescription[0] + " " + typeDescription[1]
    }

    /**
     * Equal inputs always share the same action, so hashing on action alone stays consistent with
     * equals.
     */
    override fun hashCode(): Int {
        return action
    }

    companion object {
        const val KEY_TYPE_BUTTON = 0
        const val KEY_TYPE_REL_X = 1
        const val KEY_TYPE_REL_Y = 2

        const val KEY_TYPE_WHEEL = 3

        const val KEY_TYPE_ABS_X = 14
        const val KEY_TYPE_ABS_Y = 15

        const val KEY_TYPE_ABS_IX = 16
        const val KEY_TYPE_ABS_IY = 17

        const val KEY_VALUE_LEFT = 0
        const val KEY_VALUE_MID = 1
        const val KEY_VALUE_RIGHT = 2
    }
}
