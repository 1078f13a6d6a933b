/*
 * Camera control input for pan, tilt or zoom that extends Input with an action code. It serializes
 * to a cameraInput XML element and renders a readable description. Equality compares action plus
 * whatever Input.equals checks, while the hash uses action alone.
 */
package com.zenrimex.devices

import org.xmlpull.v1.XmlSerializer

class CameraInput : Input {
    var action: Int = 0
    /**
     * The hash uses only action; equal objects share an action, so this stays consistent with
     * equals.
     */
    override fun hashCode(): Int{
        return action
    }

    override fun equals(other: Any?): Boolean {
        return other is CameraInput && other.action == action && super.equals(other)
    }

    /**
     * The default is a relative input with action 0, which is pan.
     */
    constructor() : super(5, KEY_TYPE_REL)

    constructor(keyType: Int, action: Int, value: Int) : super(5, keyType) {
        this.action = action
        this.value = value
    }

    /**
     * Writes a cameraInput element holding keyType, action and value children, all in the empty
     * namespace; the serializer must already be inside an open document.
     */
    @Throws(Exception::class)
    override fun serialize(xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "cameraInput")

        xmlSerializer.startTag("", "keyType")
        xmlSerializer.text(keyType.toString())
        xmlSerializer.endTag("", "keyType")

        xmlSerializer.startTag("", "action")
        xmlSerializer.text(action.toString())
        xmlSerializer.endTag("", "action")

        xmlSerializer.startTag("", "value")
        xmlSerializer.text(value.toString())
        xmlSerializer.endTag("", "value")

        xmlSerializer.endTag("", "cameraInput")
    }

    override fun toString(): String {
        val fix = when(keyType) {
            KEY_TYPE_REL -> {
                // Only the low byte of action is compared; e.g. action 2 with value -3 yields
                // "Camera zoom-out".
                when (action.toByte()) {
                    ACTION_PAN -> {
                        when {
                            value > 0 -> "Start panning to the right"
                            value < 0 -> "Start panning to the left"
                            else -> "Stop panning"
                        }
                    }
                    ACTION_TILT -> {
                        when {
                            value > 0 -> "Start tilting up"
                            value < 0 -> "Start tilting down"
                            else -> "Stop tilting"
                        }
                    }
                    ACTION_ZOOM -> {
                        when {
                            value > 0 -> "zoom-in"
                            value < 0 -> "zoom-out"
                            else -> "Stop zoom"
                        }
                    }
                    else -> ""
                }
            }
            else -> ""
        }
        // Absolute key types and unknown actions give just "Camera " with a trailing space.
        return "Camera $fix"
    }

    companion object {
        const val KEY_TYPE_REL = 0
        const val KEY_TYPE_ABS = 1

        const val ACTION_PAN: Byte = 0x0
        const val ACTION_TILT: Byte = 0x01
        const val ACTION_ZOOM: Byte = 0x02
    }
}
