/*
 * Represents a delay of time milliseconds, serialized as a delayInput element whose only content
 * is that time; equality needs the same time and matching base fields, and the hash uses time
 * alone.
 */
package com.zenrimex.devices

import org.xmlpull.v1.XmlSerializer

class DelayInput(var time: Long) : Input(Input.DEVICE_TYPE_DELAY, 0, 0) {

    override fun equals(other: Any?): Boolean {
        val input = other as? DelayInput
        return input?.let {
            input.time == time && super.equals(input)
        } ?: false

    }

    override fun toString(): String {
        return "delay $time ms"
    }

    @Throws(Exception::class)
    override fun serialize(xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "delayInput")
        xmlSerializer.text(time.toString())
        xmlSerializer.endTag("", "delayInput")
    }

    override fun hashCode(): Int {
        return time.hashCode()
    }
}
