/*
 * Media and browser key input that extends Input with two value codes, each matched as a single
 * power-of-two code. It describes the key as text and serializes both codes into a
 * consumerDeviceInput XML element.
 */
package com.zenrimex.devices

import org.xmlpull.v1.XmlSerializer

class ConsumerDeviceInput : Input {
    var value0 = 0
    var value1 = 0

    constructor() : super(4, 0)

    constructor(value0: Int, value1: Int): super(4, 0) {
        this.value0 = value0
        this.value1 = value1
    }

    override fun equals(other: Any?): Boolean {
        return other is ConsumerDeviceInput && other.value0 == value0 && other.value1 == value1 && super.equals(other)
    }

    override fun toString(): String {
        // value0 wins when it matches; otherwise value1 is checked, e.g. value0 0 with value1 4
        // gives "Web browser home". Combined bits such as 3 match no entry.
        return when(value0) {
            1 -> "Media mute"
            2 -> "Media volume up"
            4 -> "Media volume down"
            8 -> "Media play pause"
            16 -> "Media stop play"
            32 -> "Media previous track"
            64 -> "Media next track"
            128 -> "Launch mail"
            else -> {
                when(value1) {
                    1 -> "Launch calculator"
                    2 -> "Web browser search"
                    4 -> "Web browser home"
                    8 -> "Web browser bookmarks"
                    16 -> "Web browser reload"
                    32 -> "Web browser stop"
                    64 -> "Web browser go forward"
                    128 -> "Web browser go back"
                    else -> "unknown"
                }
            }
        }
    }

    /**
     * Built from the same two fields that equals compares, e.g. (1, 2) hashes to 33.
     */
    override fun hashCode() = value0 * 31 + value1

    /**
     * Writes value0 then value1 as text children in the empty namespace.
     */
    @Throws(Exception::class)
    override fun serialize(xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "consumerDeviceInput")
        xmlSerializer.startTag("", "value0")
        xmlSerializer.text(value0.toString())
        xmlSerializer.endTag("", "value0")
        xmlSerializer.startTag("", "value1")
        xmlSerializer.text(value1.toString())
        xmlSerializer.endTag("", "value1")
        xmlSerializer.endTag("", "consumerDeviceInput")
    }


}
