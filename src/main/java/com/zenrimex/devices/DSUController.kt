/*
 * Keeps one 68-byte controller state packet with fixed field offsets. The motion setters update it
 * in place, and sendCmd sends it whole over the peer connection's MBus channel. Each setter
 * overwrites only its own field, so a sent packet carries the latest value of every field. The
 * player id lives in the companion, so all instances share it and it comes from the most recently
 * constructed one.
 */
package com.zenrimex.devices

import com.zenrimex.core.MoApplication
import com.zenrimex.utilities.ByteArrayEx

class DSUController(id: Int) {

    companion object {
        const val DSU_PLAYER_ID = "dsu_player_id"

        private const val DATA_LENGTH = 68

        private const val PID_OFFSET = 2
        private const val BATTERY_OFFSET = 3

        private const val DPAD_OFFSET = 4
        private const val BUTTON_OFFSET = 5
        private const val PS_BUTTON_OFFSET = 6
        private const val TOUCH_BUTTON_OFFSET = 7

        private const val LS_X_OFFSET = 8
        private const val LS_Y_OFFSET = 9
        private const val RS_X_OFFSET = 10
        private const val RS_Y_OFFSET = 11

        private const val DP_LEFT_OFFSET = 12
        private const val DP_DOWN_OFFSET = 13
        private const val DP_RIGHT_OFFSET = 14
        private const val DP_UP_OFFSET = 15

        private const val Y_OFFSET = 16
        private const val B_OFFSET = 17
        private const val A_OFFSET = 18
        private const val X_OFFSET = 19

        private const val R1_OFFSET = 20
        private const val L1_OFFSET = 21
        private const val R2_OFFSET = 22
        private const val L2_OFFSET = 23

        private const val TOUCH1_OFFSET = 24
        /**
         * Each touch slot spans 6 bytes: 24 to 29 and 30 to 35.
         */
        private const val TOUCH2_OFFSET = 30

        /**
         * The 8-byte timestamp fills bytes 36 to 43, up to the first motion field.
         */
        private const val TIMESTAMP_OFFSET = 36

        //MOTION DATA
        private const val ACC_X_OFFSET = 44
        private const val ACC_Y_OFFSET = 48
        private const val ACC_Z_OFFSET = 52

        private const val GYRO_PITCH_OFFSET = 56
        private const val GYRO_YAW_OFFSET = 60
        private const val GYRO_ROLL_OFFSET = 64


        var playerID = 0
    }

    /**
     * Sent as is by sendCmd; fields no setter has written keep their init values or zero.
     */
    private val data = ByteArray(DATA_LENGTH)

    init {
        data[0] = 0
        data[1] = 0x8
        data[BATTERY_OFFSET] = 0xee.toByte()

        // Bytes 9 and 11 are the LS_Y and RS_Y positions.
        data[9] = 0xff.toByte()
        data[11] = 0xff.toByte()


        // Overwrites the shared id, so every instance sends the id of the last one constructed.
        playerID = id
    }

    fun timestampChange(timeStampInMicro: Long) {
        ByteArrayEx.toByteArrayLE(timeStampInMicro, data, TIMESTAMP_OFFSET)
    }

    fun accXChange(x: Float) {
        // Scaled by 1/9.8 before encoding, e.g. 9.8 becomes 1.0.
        ByteArrayEx.toByteArrayLE((x/9.8).toFloat().toRawBits(), data, ACC_X_OFFSET)
    }

    fun accYChange(y: Float) {
        ByteArrayEx.toByteArrayLE((y/9.8).toFloat().toRawBits(), data, ACC_Y_OFFSET)
    }

    fun accZChange(z: Float) {
        ByteArrayEx.toByteArrayLE((z/9.8).toFloat().toRawBits(), data, ACC_Z_OFFSET)
    }

    /**
     * Writes the timestamp and the values unscaled, unlike the per-axis setters, which divide by
     * 9.8.
     */
    fun accChange(timeStampInMicro: Long, x: Float, y: Float, z: Float) {
        ByteArrayEx.toByteArrayLE(timeStampInMicro, data, TIMESTAMP_OFFSET)
        ByteArrayEx.toByteArrayLE(x.toRawBits(), data, ACC_X_OFFSET)
        ByteArrayEx.toByteArrayLE(y.toRawBits(), data, ACC_Y_OFFSET)
        ByteArrayEx.toByteArrayLE(z.toRawBits(), data, ACC_Z_OFFSET)
    }

    fun gyroPitchChange(pitch: Float) {
        // Converts radians to degrees, e.g. 1.5708 becomes about 90.
        val pitchInDegree = Math.toDegrees(pitch.toDouble()).toFloat()
        ByteArrayEx.toByteArrayLE(pitchInDegree.toRawBits(), data, GYRO_PITCH_OFFSET)
    }

    fun gyroYawChange(yaw: Float) {
        val yawInDegree = Math.toDegrees(yaw.toDouble()).toFloat()
        ByteArrayEx.toByteArrayLE(yawInDegree.toRawBits(), data, GYRO_YAW_OFFSET)
    }

    fun gyroRollChange(roll: Float) {
        val rollInDegree = Math.toDegrees(roll.toDouble()).toFloat()
        ByteArrayEx.toByteArrayLE(rollInDegree.toRawBits(), data, GYRO_ROLL_OFFSET)
    }

    /**
     * Writes the timestamp and the angles unconverted, unlike the per-axis setters, which turn
     * radians into degrees.
     */
    fun gyroChange(timeStampInMicro: Long, pitch: Float, yaw: Float, roll: Float) {
        ByteArrayEx.toByteArrayLE(timeStampInMicro, data, TIMESTAMP_OFFSET)
        ByteArrayEx.toByteArrayLE(pitch.toRawBits(), data, GYRO_PITCH_OFFSET)
        ByteArrayEx.toByteArrayLE(yaw.toRawBits(), data, GYRO_YAW_OFFSET)
        ByteArrayEx.toByteArrayLE(roll.toRawBits(), data, GYRO_ROLL_OFFSET)
    }

    /**
     * Stamps the current shared player id and resets byte 1 to 8 before each send. Nothing is sent
     * while not connected, but the id byte is still updated.
     */
    fun sendCmd() {
        data[PID_OFFSET] = playerID.toByte()
        if (MoApplication.Companion.isConnectedToServer()) {
            data[1] = 8
            MoApplication.Companion.peerConnectionClient?.sendToMBusChannel(data)
        }

    }
}
