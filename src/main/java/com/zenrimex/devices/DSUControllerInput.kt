/*
 * Describes one input mapped to a DSU controller source: a key type from the companion constants,
 * plus a player ID, an action and a value, layered on the deviceType, keyType and value fields of
 * Input. Instances come from one of three constructors. They compare by action, playerID and the
 * base fields, and serialize writes them as a DSUControllerInput XML element. toString gives
 * readable names only for the accelerometer and gyroscope key types and falls back to raw numbers
 * for everything else.
 */
package com.zenrimex.devices

import org.xmlpull.v1.XmlSerializer

class DSUControllerInput : Input {
    companion object {
        /**
         * Key type codes stored in Input.keyType, which serialize and toString branch on;
         * KEY_TYPE_NONE (-1) lies outside the 0 to 33 range the others fill.
         */
        const val KEY_TYPE_DPAD = 0
        const val KEY_TYPE_BUTTON = 1
        const val KEY_TYPE_PS_BUTTON = 2

        const val KEY_TYPE_TOUCH_BUTTON = 3
        const val KEY_TYPE_LS_X = 4
        const val KEY_TYPE_LS_Y = 5
        const val KEY_TYPE_RS_X = 6
        const val KEY_TYPE_RS_Y = 7
        const val KEY_TYPE_DP_LEFT = 8
        const val KEY_TYPE_DP_DOWN = 9
        const val KEY_TYPE_DP_RIGHT = 10
        const val KEY_TYPE_DP_UP = 11
        const val KEY_TYPE_Y = 12
        const val KEY_TYPE_B = 13
        const val KEY_TYPE_A = 14
        const val KEY_TYPE_X = 15
        const val KEY_TYPE_R1 = 16
        const val KEY_TYPE_L1 = 17
        const val KEY_TYPE_R2 = 18
        const val KEY_TYPE_L2 = 19
        const val KEY_TYPE_TOUCH1 = 20
        const val KEY_TYPE_TOUCH2 = 21
        const val KEY_TYPE_ACC_X = 22
        const val KEY_TYPE_ACC_Y = 23
        const val KEY_TYPE_ACC_Z = 24
        const val KEY_TYPE_GYRO_PITCH = 25
        const val KEY_TYPE_GYRO_YAW = 26
        const val KEY_TYPE_GYRO_ROLL = 27
        const val KEY_TYPE_ACC_X_INVERTED = 28
        const val KEY_TYPE_ACC_Y_INVERTED = 29
        const val KEY_TYPE_ACC_Z_INVERTED = 30
        const val KEY_TYPE_GYRO_PITCH_INVERTED = 31
        const val KEY_TYPE_GYRO_YAW_INVERTED = 32
        const val KEY_TYPE_GYRO_ROLL_INVERTED = 33
        const val KEY_TYPE_NONE = -1
    }

    /**
     * No constructor sets playerID, so it stays 0 until assigned; action is set only by the
     * three-argument constructor, and its default of 0 equals Input.ACTION_DOWN.
     */
    var playerID: Int = 0
    var action: Int = 0

    /**
     * Equality needs the same action and playerID here, plus matching deviceType, keyType and
     * value in Input.equals; hashCode below hashes only action and playerID, which still gives
     * equal objects equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is DSUControllerInput) (other.action == action && other.playerID == playerID && super.equals(
            other
        )) else false
    }


    /**
     * Yields keyType 0 (KEY_TYPE_DPAD) and value 0.
     */
    constructor() : super(Input.DEVICE_TYPE_DSU, 0) {
        deviceType = Input.DEVICE_TYPE_DSU
    }

    constructor(keyType: Int, action: Int, value: Int) : super(
        Input.DEVICE_TYPE_DSU, keyType, 0
    ) {
        this.action = action
        this.value = value
    }

    constructor(keyType: Int, value: Int) : super(Input.DEVICE_TYPE_DSU, keyType, 0) {
        this.value = value
    }

    @Throws(Exception::class)
    override fun serialize(xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "DSUControllerInput")

        xmlSerializer.startTag("", "playerID")
        xmlSerializer.text(playerID.toString())
        xmlSerializer.endTag("", "playerID")

        xmlSerializer.startTag("", "keyType")
        xmlSerializer.text(keyType.toString())
        xmlSerializer.endTag("", "keyType")


        // The action element is written only for KEY_TYPE_BUTTON, so for every other key type the
        // action field does not appear in the XML.
        if (keyType == KEY_TYPE_BUTTON) {
            xmlSerializer.startTag("", "action")
            xmlSerializer.text(action.toString())
            xmlSerializer.endTag("", "action")
        }


        xmlSerializer.startTag("", "value")
        xmlSerializer.text(value.toString())
        xmlSerializer.endTag("", "value")


        xmlSerializer.endTag("", "DSUControllerInput")
    }

    private fun keyValueToString(value: Int): String {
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
            10 -> "GUID"
            12 -> "A"
            13 -> "B"
            14 -> "X"
            15 -> "Y"
            else -> value.toString()
        }
    }

    /**
     * Example of the fallback: a button input with keyType 1, value 5 and action 0 prints as "10 1
     * 5 0", the leading 10 being DEVICE_TYPE_DSU.
     */
    override fun toString(): String {

        return when (keyType) {
            KEY_TYPE_ACC_X -> "DSU Accelerometer X axis"
            KEY_TYPE_ACC_Y -> "DSU Accelerometer Y axis"
            KEY_TYPE_ACC_Z -> "DSU Accelerometer Z axis"
            KEY_TYPE_ACC_X_INVERTED -> "DSU Accelerometer Inverted X axis"
            KEY_TYPE_ACC_Y_INVERTED -> "DSU Accelerometer Inverted Y axis"
            KEY_TYPE_ACC_Z_INVERTED -> "DSU Accelerometer Inverted Z axis"
            KEY_TYPE_GYRO_PITCH -> "DSU Gyroscope pitch"
            KEY_TYPE_GYRO_YAW -> "DSU Gyroscope yaw"
            KEY_TYPE_GYRO_ROLL -> "DSU Gyroscope roll"
            KEY_TYPE_GYRO_PITCH_INVERTED -> "DSU Gyroscope Inverted pitch"
            KEY_TYPE_GYRO_YAW_INVERTED -> "DSU Gyroscope Inverted yaw"
            KEY_TYPE_GYRO_ROLL_INVERTED -> "DSU Gyroscope Inverted roll"
            else -> "$deviceType $keyType $value $action"
        }
    }

    override fun hashCode(): Int {
        var result = action
        result = 31 * result + playerID
        return result
    }


}
