/*
 * A placeholder input of type DEVICE_TYPE_EMPTY that serializes to an empty emptyInput element;
 * every EmptyInput equals every other one, and all share the class hash code to match.
 */
package com.zenrimex.devices

import org.xmlpull.v1.XmlSerializer

class EmptyInput : Input(Input.DEVICE_TYPE_EMPTY, 0, 0) {

    override fun toString(): String {
        return "empty"
    }

    override fun equals(other: Any?): Boolean {
        return (other as? EmptyInput?) != null
    }

    @Throws(Exception::class)
    override fun serialize(xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "emptyInput")
        xmlSerializer.endTag("", "emptyInput")
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
